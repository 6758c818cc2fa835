/*
 * A ChangeType that carries the two indices, from and to, of a reorder.
 */
package com.alvotro.torba.helper

class ReorderType(val from: Int, val to: Int): ChangeType()
