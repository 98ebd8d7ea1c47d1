/*
 * Sends recorded speech to the home server's speech-to-text endpoint and turns the outcome into an
 * SttResult. A 200 gives Success with the trimmed "text" field, a 503 gives Unconfigured503, and
 * any other status gives Failure("HTTP code"). Any thrown exception, including one from a non-JSON
 * body, gives Failure. The call blocks its thread for up to 5 s while connecting and 30 s per
 * read.
 */
package com.belvevex.kiosk

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object SttHttpClient {
    private const val STT_PATH = "/api/kira/stt"

    /** POSTs the WAV to the server's STT endpoint with the language as the lang query parameter. */
    fun transcribeWav(serverUrl: String, wavBytes: ByteArray, lang: String): SttResult {
        val url = KioskUrl.apiUrl(serverUrl, STT_PATH) + "?lang=" + URLEncoder.encode(lang, "UTF-8")
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 30000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "audio/wav")
                conn.setFixedLengthStreamingMode(wavBytes.size)
                conn.outputStream.use { it.write(wavBytes) }
                when (val code = conn.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                        // optString yields "" when the field is absent, and trim turns " Licht an
                        // " into "Licht an".
                        SttResult.Success(JSONObject(body).optString("text", "").trim())
                    }
                    HttpURLConnection.HTTP_UNAVAILABLE -> SttResult.Unconfigured503
                    else -> SttResult.Failure("HTTP $code")
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // A null message falls back to the exception's class name, so Failure never holds
            // null.
            SttResult.Failure(e.message ?: e.javaClass.simpleName)
        }
    }
}
