/*
 * Recognises valid web URLs that mention a known tracker host or the configured base host.
 */
package com.alvotro.torba.helper

import android.util.Patterns

class LinkValidator(private val baseHost: String) {

    fun isRutrackerUrl(url: String): Boolean {
        if (!isUrlValid(url))
            return false
        return (knownHosts + baseHost).any {
            // Plain substring test, so the host may appear anywhere in the URL, even in the path.
            url.contains(it)
        }
    }

    companion object {
        val knownHosts: List<String> = listOf("rutracker.org", "rutracker.net", "rutracker.cr")

        @JvmStatic
        fun isUrlValid(url: String) = Patterns.WEB_URL.matcher(url).matches()
    }
}
