/*
 * Change kind marking a removal at the given index.
 */
package com.alvotro.torba.helper

class RemoveType(val index: Int): ChangeType()
