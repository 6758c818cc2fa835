/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package com.alvotro.torba.helper;

public class Emitter {
}
