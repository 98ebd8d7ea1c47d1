package com.belvevex.kiosk

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

class SttHttpClientTest {
    private var status = 200
    private var answer = """{"text": " hallo Kira "}"""
    private var received: ByteArray? = null
    private var query: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/kira/stt") { ex ->
            received = ex.requestBody.readBytes()
            query = ex.requestURI.query
            val body = answer.toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val serverUrl = "http://127.0.0.1:${server.address.port}/dashboard"

    @After
    fun stop() = server.stop(0)

    @Test
    fun successPostsTheWavWithTheLanguage() {
        val wav = VadWavCodec.encodePcm16MonoWav(shortArrayOf(1, 2, 3))
        assertEquals(SttResult.Success("hallo Kira"), SttHttpClient.transcribeWav(serverUrl, wav, "en"))
        assertArrayEquals(wav, received)
        assertEquals("lang=en", query)
    }

    @Test
    fun statusAndBodyErrorsAreReported() {
        status = 503
        assertEquals(SttResult.Unconfigured503, SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de"))
        status = 500
        assertEquals(SttResult.Failure("HTTP 500"), SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de"))
        status = 200
        answer = "not json"
        assertTrue(SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de") is SttResult.Failure)
        server.stop(0)
        assertTrue(SttHttpClient.transcribeWav(serverUrl, ByteArray(44), "de") is SttResult.Failure)
    }
}
