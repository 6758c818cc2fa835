/*
 * Change kind marking an insertion, carrying the affected index.
 */
package com.alvotro.torba.helper

class InsertType(val index: Int): ChangeType()
