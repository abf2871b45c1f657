/*
 * Fetches the configuration text with one HTTP GET to a fixed endpoint. The connection comes from
 * an injectable factory, so it can be replaced. Connecting and reading each time out after 3
 * seconds.
 */
package dev.trei.hotspot.config

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HotspotHttpConfigSource(
    private val endpoint: String = "https://config.example/hotspot/version.json",
    private val connection: (String) -> HttpURLConnection = {
        URL(it).openConnection() as HttpURLConnection
    },
) : HotspotConfigSource {
    @Throws(IOException::class)
    override fun fetch(): String {
        val urlConnection = connection(endpoint)
        urlConnection.connectTimeout = 3_000
        urlConnection.readTimeout = 3_000
        urlConnection.requestMethod = "GET"
        // A non-2xx body is returned as ordinary text rather than thrown. The connection is
        // disconnected afterwards even when reading fails.
        return try {
            // Non-2xx responses are read from the error stream when one is available.
            val stream = if (urlConnection.responseCode in 200..299) {
                urlConnection.inputStream
            } else {
                urlConnection.errorStream ?: urlConnection.inputStream
            }
            stream.bufferedReader().use { it.readText() }
        } finally {
            urlConnection.disconnect()
        }
    }
}
