/*
 * Open base class that InsertType and RemoveType extend to describe changes.
 */
package com.alvotro.torba.helper

open class ChangeType
