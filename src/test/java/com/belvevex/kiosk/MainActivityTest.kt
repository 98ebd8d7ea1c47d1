/*
 * Runs MainActivity under Robolectric with a stored server URL and a KiraVoiceService created
 * beforehand through Host, so the activity's bindService connects to the test's own instance.
 * launch can grant the microphone first. It then waits until the bound service reaches KWS_IDLE,
 * or STOPPED without the grant. The tests cover start-up and the permission, the corner-tap
 * overlay and connect, a failed page load, and the origin check on bridge calls.
 */
package com.belvevex.kiosk

import android.Manifest
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written without a trailing slash, which is the form the stored URL is expected to come back
     * in.
     */
    private val serverUrl = "http://kiosk.lan:3080"
    private lateinit var serviceController: ServiceController<KiraVoiceService>
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val service get() = serviceController.get()
    private val webView get() = activity.findViewById<WebView>(R.id.dashboardWebView)
    private val overlay get() = activity.findViewById<View>(R.id.setupOverlay)
    private val bridge get() = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as MainActivity.PageBridge

    @Before
    fun start() {
        // Stored with a trailing slash, so the tests see it read back normalized in the loaded URL
        // and in the overlay input.
        KioskPrefs(app).serverUrl = "$serverUrl/"
        // Created before launch, so its binder is registered when the activity binds.
        serviceController = Host.createService()
    }

    @After
    fun stop() {
        // The activity goes first, so it unbinds before the service is destroyed.
        controller.destroy()
        serviceController.destroy()
    }

    private fun launch(grantMic: Boolean = true) {
        if (grantMic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.waitUntil("bound service") { Host.modeOf(service) == if (grantMic) "Modus: KWS_IDLE" else "Modus: STOPPED" }
    }

    /**
     * Taps default to (2, 2), inside the top-left corner, and are spaced 100 ms apart, well within
     * the detector's window.
     */
    private fun tapCorner(times: Int, x: Float = 2f, y: Float = 2f) = repeat(times) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        SystemClock.sleep(100)
    }

    @Test
    fun startLoadsTheStoredUrlStartsTheServiceAndListensOnceTheMicIsGranted() {
        launch(grantMic = false)
        assertEquals(serverUrl, shadowOf(webView).lastLoadedUrl)
        // The foreground start is recorded as the next started service.
        assertEquals(KiraVoiceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A status update from the service has already reached the page through callPage.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("window.onKiraStatus"))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Request code 1 matches REQUEST_RECORD_AUDIO, and 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        Host.waitUntil("wake-word listening") { Host.modeOf(service) == "Modus: KWS_IDLE" }
    }

    @Test
    fun cornerTapsOpenTheOverlayAndConnectStoresTheNormalizedUrl() {
        launch()
        // (160, 200) lies outside every corner square, so five taps there change nothing.
        tapCorner(5, x = 160f, y = 200f)
        assertEquals(View.GONE, overlay.visibility)
        tapCorner(5)
        assertEquals(View.VISIBLE, overlay.visibility)
        val input = activity.findViewById<EditText>(R.id.serverUrlInput)
        assertEquals(serverUrl, input.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.kwsDiagnosticsText).text.startsWith("KWS: "))

        // Server STT is switched off first, so the check below shows connect turning it back on.
        service.setServerSttEnabled(false)
        Host.waitUntil("server STT off") { service.diagnosticsSummary.contains("Fallback aktiv") }
        // The spaces, the missing scheme and the trailing slash are all normalized away on
        // connect.
        input.setText(" other.lan:8080/ ")
        activity.findViewById<View>(R.id.connectServerBtn).performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("http://other.lan:8080", KioskPrefs(app).serverUrl)
        assertEquals("http://other.lan:8080", shadowOf(webView).lastLoadedUrl)
        // updateServerConfig with a new URL turns server STT on again.
        Host.waitUntil("server STT back on") { service.diagnosticsSummary.endsWith("STT: Server (/api/kira/stt) + Android Fallback") }

        tapCorner(5)
        // A URL with no host falls back to the default server URL.
        input.setText("http://")
        activity.findViewById<View>(R.id.connectServerBtn).performClick()
        assertEquals(KioskUrl.DEFAULT_SERVER_URL, shadowOf(webView).lastLoadedUrl)

        tapCorner(5)
        activity.findViewById<View>(R.id.closeOverlayBtn).performClick()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun failedMainPageLoadOpensTheOverlayWithTheError() {
        launch()
        // A minimal request that reports itself as the main frame, so the overlay branch applies.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(serverUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // Calls the client MainActivity installed directly, as WebView would on a refused
        // connection.
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("net::ERR_CONNECTION_REFUSED", activity.findViewById<TextView>(R.id.overlayErrorText).text.toString())
    }

    @Test
    fun bridgeCallsAreTakenOnlyFromTheServersOrigin() {
        launch()
        // A page of another origin: both bridge calls below have to be dropped.
        webView.loadUrl("http://elsewhere.lan:3080/")
        bridge.setScreenBrightness(0.5)
        bridge.setWakeWordPaused(true)
        // -1 is the window's untouched brightness, so the call had no effect.
        assertEquals(-1f, activity.window.attributes.screenBrightness)
        // Queued on the service's control thread behind anything the bridge had passed on.
        service.setServerSttEnabled(false)
        Host.waitUntil("control thread drained") { service.diagnosticsSummary.contains("Fallback aktiv") }
        // Still idle after the queue drained, so the pause never reached the service.
        assertEquals("Modus: KWS_IDLE", Host.modeOf(service))

        // Another path on the stored origin passes, since only scheme, host and port are compared.
        webView.loadUrl("$serverUrl/dashboard")
        bridge.setScreenBrightness(0.5)
        assertEquals(0.5f, activity.window.attributes.screenBrightness)
        bridge.setWakeWordPaused(true)
        Host.waitUntil("paused") { Host.modeOf(service) == "Modus: PAUSED_ECHO_GUARD" }
    }
}
