/*
 * Rewrites static-asset links in page bodies to another server and detects URLs pointing at the
 * static host.
 */
package com.alvotro.torba.helper

object UrlModifier {
    fun modifyStaticLinks(originalBody: String): String {
        val pattern = Regex("https://static.rutracker.cc/")
        return pattern.replace(originalBody, "http://203.0.113.10/rtstatic/")
    }

    fun isContainsStatic(url: String?) = url?.contains("static.rutracker.cc") ?: false
}
