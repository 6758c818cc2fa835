/*
 * Builds a Gson instance that writes characters such as <, > and & literally instead of as unicode
 * escapes.
 */
package com.alvotro.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Common {
    public static Gson createGson() {
        return new GsonBuilder().disableHtmlEscaping().create();
    }
}
