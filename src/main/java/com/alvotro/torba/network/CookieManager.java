/*
 * Stores one cookie string under a single key in the app's default shared preferences: put and
 * clear write it, and get reads back only its first ';'-separated part. isLoggedin counts any
 * non-empty result as logged in.
 */
package com.alvotro.torba.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvotro.torba.App;

public class CookieManager {

    private static final String KEY = "cookie";

    public static String get() {
        Context context = App.get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String cookie = pref.getString(KEY, null);
        if (cookie == null) {
            return "";
        }
        // Keeps the text before the first ';', so "id=5; path=/" yields "id=5". split drops
        // trailing empty parts, so a stored ";" gives an empty array, and the whole string ";" is
        // returned.
        return cookie.split(";").length > 0 ? cookie.split(";")[0] : cookie;
    }

    public static void clear() {
        Context context = App.get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY);
        editor.apply();
    }


    public static void put(String cookie) {
        Context context = App.get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY, cookie);
        editor.apply();
    }


    public static Boolean isLoggedin() {
        return !get().isEmpty();
    }

}
