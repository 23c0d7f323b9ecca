/*
 * Reads the relay's health endpoint as text: a plain GET of the base address plus "/health" with a
 * no-cache header, which returns the UTF-8 body on status 200 and always disconnects afterwards.
 */
package com.dorvefen.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

internal class RelayHealthJsonText(
    private val relayBase: String
) {
    suspend operator fun invoke(): String? {
        // relayBase is joined as given, so a base that ends in a slash produces a doubled slash in
        // the path.
        val url = URL("$relayBase/health")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 4500
            readTimeout = 4500
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            // Any non-200 status gives null; connection or read failures, including the 4.5 s
            // timeouts, still throw.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
