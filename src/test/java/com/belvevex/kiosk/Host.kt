/*
 * Test helpers. createService creates KiraVoiceService under Robolectric and registers its binder,
 * so a later bindService from the activity receives this same instance. waitUntil polls a
 * condition while running the paused main looper, and fails after 5 s of real time. SttServer is a
 * loopback HTTP server that records each upload.
 */
package com.belvevex.kiosk

import android.content.ComponentName
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Creates KiraVoiceService the way Android does for the activity's bindService, and waits on its threads. */
object Host {
    fun createService(): ServiceController<KiraVoiceService> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(KiraVoiceService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, KiraVoiceService::class.java),
            controller.get().onBind(null),
        )
        return controller
    }

    fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Posted main-thread work only runs when the looper is idled, while the service's own
            // threads move in real time, so idling and sleeping take turns.
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    fun modeOf(service: KiraVoiceService): String = service.diagnosticsSummary.lines()[1]
}

/** A small STT server on this machine: answers each POST to /api/kira/stt with [status] and [answer]. */
class SttServer {
    /**
     * Volatile because tests change these values while the server thread reads them.
     */
    @Volatile var status = 200
    @Volatile var answer = """{"text": " Licht an "}"""
    val bodies = CopyOnWriteArrayList<ByteArray>()
    val queries = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back; url is declared after server
     * so that server exists when url is initialized.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/kira/stt") { ex ->
            bodies.add(ex.requestBody.readBytes())
            queries.add(ex.requestURI.query.orEmpty())
            val body = answer.toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
