/*
 * Cleans user-entered server addresses and builds API endpoints from them; apiUrl reduces the
 * server URL to its origin through OriginMatcher before appending the path.
 */
package com.belvevex.kiosk

import java.net.URI

object KioskUrl {
    const val DEFAULT_SERVER_URL = "http://127.0.0.1:3080"

    fun normalize(raw: String, fallback: String = DEFAULT_SERVER_URL): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return fallback

        val withScheme = if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "http://$trimmed"
        }

        val schemeSep = withScheme.indexOf("://")
        val afterScheme = withScheme.substring(schemeSep + 3).trimEnd('/')
        if (afterScheme.isEmpty()) return fallback

        val cleaned = withScheme.substring(0, schemeSep + 3) + afterScheme
        // A URL without a parsable host falls back as well
        return runCatching {
            val host = URI(cleaned).host
            if (host.isNullOrBlank()) fallback else cleaned
        }.getOrElse { fallback }
    }

    fun apiUrl(serverUrl: String, apiPath: String): String {
        val origin = OriginMatcher.extractSchemeHostPort(normalize(serverUrl)) ?: DEFAULT_SERVER_URL
        val cleanPath = if (apiPath.startsWith("/")) apiPath else "/$apiPath"
        return origin + cleanPath
    }
}
