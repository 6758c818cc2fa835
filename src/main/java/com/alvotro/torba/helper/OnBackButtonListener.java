/*
 * A single-method contract for back-button handling that returns a boolean.
 */
package com.alvotro.torba.helper;

public interface OnBackButtonListener {
    boolean onBackPressed();
}
