/*
 * Shows the home server's dashboard in a WebView and ties it to KiraVoiceService, which it both
 * starts in the foreground and binds. Once bound, the service gets the page callbacks and the
 * stored server URL. Wake-word listening starts at once if RECORD_AUDIO is granted, or after the
 * permission result otherwise. Service events reach the page as calls to optional window
 * functions. Page calls come back through PageBridge, which acts only while the WebView shows a
 * page of the stored server's origin. The setup overlay stores a new URL, reloads the page and
 * passes the URL to the service.
 */
package com.belvevex.kiosk

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

/**
 * Full-screen dashboard of the home server, with the setup overlay behind five corner taps and a
 * JavaScript bridge ("KioskBridge") through which the page drives [KiraVoiceService].
 */
class MainActivity : Activity() {
    private lateinit var prefs: KioskPrefs
    private lateinit var webView: WebView
    private lateinit var setupOverlay: View
    private lateinit var serverUrlInput: EditText
    private lateinit var overlayErrorText: TextView
    private lateinit var kwsDiagnosticsText: TextView
    private val cornerTaps = CornerTapDetector()
    /**
     * Null until onServiceConnected and again after disconnect or onDestroy; every use goes
     * through ?., so calls made in the meantime are dropped.
     */
    private var voiceService: KiraVoiceService? = null

    /** Forwards the service's events to the page; the service calls these on the main thread. */
    private val pageCallbacks = object : VoiceUiCallbacks {
        // quote escapes the text into a JSON string literal, so a transcript arrives as
        // window.onKiraTranscript("…", true) and quotes inside the text cannot end the argument
        // early.
        override fun onTranscript(text: String, isFinal: Boolean) =
            callPage("onKiraTranscript", "${JSONObject.quote(text)}, $isFinal")

        // The empty argument list calls the page function with no arguments.
        override fun onWakeWordDetected() = callPage("onKiraWakeWord", "")

        override fun onKwsStatusChanged(statusText: String) =
            callPage("onKiraStatus", JSONObject.quote(statusText))

        override fun onVoiceState(state: String) = callPage("onKiraVoiceState", JSONObject.quote(state))
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast expects the service's own LocalBinder, so the binding has to be within this
            // process.
            val service = (binder as KiraVoiceService.LocalBinder).getService()
            voiceService = service
            service.setCallbacks(pageCallbacks)
            service.updateServerConfig(prefs.serverUrl)
            // Without the permission, listening waits until onRequestPermissionsResult reports a
            // grant.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                service.startWakeWordListening()
            } else {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            voiceService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = KioskPrefs(this)
        webView = findViewById(R.id.dashboardWebView)
        setupOverlay = findViewById(R.id.setupOverlay)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        overlayErrorText = findViewById(R.id.overlayErrorText)
        kwsDiagnosticsText = findViewById(R.id.kwsDiagnosticsText)
        findViewById<View>(R.id.connectServerBtn).setOnClickListener { connect() }
        findViewById<View>(R.id.closeOverlayBtn).setOnClickListener { setupOverlay.visibility = View.GONE }

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Runs after each page load and passes the URL and the device's two-letter language
            // code, such as "de"; before the service is bound, nothing is sent.
            override fun onPageFinished(view: WebView, url: String) {
                voiceService?.onDashboardPageLoaded(url, Locale.getDefault().language)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failure of the main document opens the overlay; a failing image or script
                // leaves the dashboard in place.
                if (request.isForMainFrame) showOverlay(error.description.toString())
            }
        }
        // Exposes PageBridge's annotated methods to the page as window.KioskBridge.
        webView.addJavascriptInterface(PageBridge(), BRIDGE_NAME)
        webView.loadUrl(prefs.serverUrl)

        // The foreground start keeps the service running apart from the binding, which bindService
        // adds to get the in-process reference; unbinding in onDestroy does not stop a started
        // service.
        val serviceIntent = Intent(this, KiraVoiceService::class.java)
        startForegroundService(serviceIntent)
        bindService(serviceIntent, connection, BIND_AUTO_CREATE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // firstOrNull covers an empty result, as when the request is dismissed; only one
        // permission is requested, so the first entry is RECORD_AUDIO.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            voiceService?.startWakeWordListening()
        }
    }

    /** Sees every touch before the WebView; five taps in a corner open the setup overlay. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is counted, so a drag adds one tap at most; the event is always passed
        // on, so the WebView still gets the touch.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val root = window.decorView
            // Worked example: at density 2.0 the corner is 192 px, so on a 1080×1920 window a tap
            // counts when x ≤ 192 or x ≥ 888, and y ≤ 192 or y ≥ 1728.
            val corner = CORNER_DP * resources.displayMetrics.density
            val inCorner = (ev.x <= corner || ev.x >= root.width - corner) &&
                (ev.y <= corner || ev.y >= root.height - corner)
            if (inCorner && cornerTaps.registerTap(ev.eventTime)) showOverlay(null)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // Callbacks are cleared before unbinding, so the service stops calling into this
        // activity's WebView.
        voiceService?.setCallbacks(null)
        voiceService = null
        unbindService(connection)
        super.onDestroy()
    }

    private fun showOverlay(error: String?) {
        // A null error clears any earlier error text, and the diagnostics stay empty while the
        // service is unbound.
        serverUrlInput.setText(prefs.serverUrl)
        overlayErrorText.text = error.orEmpty()
        kwsDiagnosticsText.text = voiceService?.diagnosticsSummary.orEmpty()
        setupOverlay.visibility = View.VISIBLE
    }

    private fun connect() {
        prefs.serverUrl = serverUrlInput.text.toString()
        val url = prefs.serverUrl
        webView.loadUrl(url)
        voiceService?.updateServerConfig(url)
        setupOverlay.visibility = View.GONE
    }

    private fun callPage(function: String, args: String) {
        // The guard skips the call when the page has not defined the function, and the result is
        // ignored; evaluateJavascript has to run on the main thread.
        webView.evaluateJavascript("window.$function && window.$function($args)", null)
    }

    /** Runs [action] on the main thread, only for a page of the server's origin. */
    private fun fromServerPage(action: () -> Unit) = runOnUiThread {
        // JavascriptInterface methods arrive on a WebView background thread, so the check and the
        // action move to the main thread, where webView.url can be read. The origin is checked
        // when the task runs, against the page shown at that moment; an empty or about:blank URL
        // never matches.
        if (OriginMatcher.isSameOrigin(webView.url.orEmpty(), prefs.serverUrl)) action()
    }

    inner class PageBridge {
        @JavascriptInterface
        fun startListening() = fromServerPage { voiceService?.startManualListening() }

        @JavascriptInterface
        fun stopListening() = fromServerPage { voiceService?.stopManualListening() }

        @JavascriptInterface
        fun speak(text: String) = fromServerPage { voiceService?.speakNative(text) }

        @JavascriptInterface
        fun stopSpeaking() = fromServerPage { voiceService?.stopSpeakingNative() }

        @JavascriptInterface
        fun setWakeWordPaused(paused: Boolean) = fromServerPage { voiceService?.setWakeWordPaused(paused) }

        @JavascriptInterface
        fun setServerSttEnabled(enabled: Boolean) = fromServerPage { voiceService?.setServerSttEnabled(enabled) }

        @JavascriptInterface
        fun setLanguage(lang: String) = fromServerPage { voiceService?.updateLanguage(lang) }

        @JavascriptInterface
        fun setScreenBrightness(level: Double) = fromServerPage {
            // Assigning window.attributes back applies the change. The mapper turns 0.5 into 0.5
            // and 0.0 into 0.02, and gives -1 (system brightness) for NaN and out-of-range levels.
            window.attributes = window.attributes.apply {
                screenBrightness = ScreenBrightnessMapper.toWindowBrightness(level)
            }
        }
    }

    companion object {
        const val BRIDGE_NAME = "KioskBridge"
        private const val REQUEST_RECORD_AUDIO = 1
        /**
         * Side length of each corner square in dp, converted to pixels on every tap.
         */
        private const val CORNER_DP = 96
    }
}
