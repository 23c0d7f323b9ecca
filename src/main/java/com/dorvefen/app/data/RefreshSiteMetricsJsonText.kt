/*
 * Fetches the site-metrics JSON from the relay as raw text, returning null for any status other
 * than 200.
 */
package com.dorvefen.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

internal class RefreshSiteMetricsJsonText(
    private val relayBase: String
) {
    suspend operator fun invoke(): String? {
        val url = URL("$relayBase/api/site-metrics")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Each limit is 4.5 seconds; exceeding one throws instead of returning null.
            connectTimeout = 4500
            readTimeout = 4500
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs after success and after exceptions alike, so the connection is released either
            // way.
            conn.disconnect()
        }
    }
}
