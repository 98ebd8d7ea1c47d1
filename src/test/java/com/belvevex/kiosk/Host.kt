package com.belvevex.kiosk

import android.content.ComponentName
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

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
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    fun modeOf(service: KiraVoiceService): String = service.diagnosticsSummary.lines()[1]
}
