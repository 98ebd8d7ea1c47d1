/*
 * Runs SttHttpClient against the loopback SttServer. serverUrl carries a /dashboard path, which
 * the client has to drop, since the server only answers /api/kira/stt.
 */
package com.belvevex.kiosk

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SttHttpClientTest {
    private val server = SttServer()
    private val serverUrl = "${server.url}/dashboard"

    @After
    fun stop() = server.stop()

    @Test
    fun successPostsTheWavWithTheLanguage() {
        val wav = VadWavCodec.encodePcm16MonoWav(shortArrayOf(1, 2, 3))
        assertEquals(SttResult.Success("Licht an"), SttHttpClient.transcribeWav(serverUrl, wav, "en"))
        // The WAV bytes arrive unchanged.
        assertArrayEquals(wav, server.bodies.single())
        assertEquals("lang=en", server.queries.single())
    }

    @Test
    fun statusAndBodyErrorsAreReported() {
        server.status = 503
        assertEquals(SttResult.Unconfigured503, SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de"))
        server.status = 500
        assertEquals(SttResult.Failure("HTTP 500"), SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de"))
        server.status = 200
        // A 200 with a non-JSON body is a Failure, not a Success.
        server.answer = "not json"
        assertTrue(SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de") is SttResult.Failure)
        server.stop()
        // With the server stopped, the connection error is also a Failure.
        assertTrue(SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de") is SttResult.Failure)
    }
}
