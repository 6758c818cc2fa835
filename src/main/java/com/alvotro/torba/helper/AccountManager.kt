/*
 * Stores the login name in app preferences under "login", using a reserved name for guests, and
 * logs each successful submit.
 */
package com.alvotro.torba.helper

import com.alvotro.torba.App

class AccountManager {
    companion object {
        const val GUEST_NAME = "[guest]"
    }

    fun isGuest() = storedLogin == GUEST_NAME

    fun storeLoginByUser(username: String) {
        val editor = App.get().prefs().edit()
        editor.putString("login", username)
        editor.apply()
        Analyst.getInstance().logEvent("Success login submit", JsonBuilder().put("name", username).build())
    }

    fun storeLoginByGuest() {
        storeLoginByUser(GUEST_NAME)
        Analyst.getInstance().logEvent("Success login submit BY GUEST", JsonBuilder().put("name", GUEST_NAME).build())
    }

    val storedLogin: String? get() = App.get().prefs().getString("login", "")

    fun clearStoredLogin() {
        // Only a guest login is cleared; it is overwritten with an empty string, so a named user's
        // login stays.
        if (isGuest()) {
            storeLoginByUser("")
        }
    }

}
