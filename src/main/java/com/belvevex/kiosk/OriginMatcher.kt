/*
 * Compares URLs by scheme, host and port after normalizing them through KioskUrl, so an explicit
 * default port matches an implied one.
 */
package com.belvevex.kiosk

import java.net.URI
import java.util.Locale

object OriginMatcher {
    // Returns "scheme://host:port" with the default port filled in, or null if the URL is unusable
    internal fun extractSchemeHostPort(rawUrl: String): String? {
        return runCatching {
            // The empty fallback turns unusable input into "", so it is rejected instead of being
            // replaced by the default server.
            val normalized = KioskUrl.normalize(rawUrl, "")
            if (normalized.isEmpty()) return@runCatching null
            val uri = URI(normalized)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return@runCatching null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return@runCatching null
            val port = when {
                uri.port != -1 -> uri.port
                scheme == "https" -> 443
                else -> 80
            }
            "$scheme://$host:$port"
        }.getOrNull()
    }

    fun isSameOrigin(pageOrigin: String, serverUrl: String): Boolean {
        // If either side cannot be parsed, the two URLs are treated as not the same origin.
        val a = extractSchemeHostPort(pageOrigin) ?: return false
        val b = extractSchemeHostPort(serverUrl) ?: return false
        return a == b
    }
}
