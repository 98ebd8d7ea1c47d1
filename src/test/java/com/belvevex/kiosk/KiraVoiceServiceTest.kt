/*
 * Exercises KiraVoiceService under Robolectric with a fake microphone fed from a queue and the
 * loopback SttServer as the home server. Callbacks are recorded as strings such as "state
 * listening". Each test starts from wake-word idle, set up the way MainActivity does after
 * binding. It then feeds audio chunks or fakes SpeechRecognizer and TextToSpeech events, and waits
 * for events or for the mode shown in the diagnostics. Every wait goes through Host.waitUntil, so
 * posted main-thread work gets to run.
 */
package com.belvevex.kiosk

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioRecord
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration
import java.util.Collections
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KiraVoiceServiceTest {
    /**
     * The microphone: hands out queued chunks and nothing (0 samples) while the queue is empty; an
     * empty chunk is a dead recorder's error code.
     */
    private val mic = LinkedBlockingQueue<ShortArray>()
    /**
     * 1600 samples of a ±8000 square wave; as 16-bit PCM each chunk is 3200 bytes, the unit of the
     * upload sizes checked below, while quiet is all zeros.
     */
    private val loud = ShortArray(1600) { if (it % 2 == 0) 8000 else -8000 }
    private val quiet = ShortArray(1600)
    /**
     * Holds every callback as a line of text, so tests can wait for it and compare the order.
     */
    private val events = Collections.synchronizedList(ArrayList<String>())
    private val server = SttServer()
    private val controller = Host.createService()
    private val service get() = controller.get()

    @Before
    fun start() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Waiting at most 10 ms and returning 0 keeps the recorder loop turning while no
                // audio is queued.
                val chunk = mic.poll(10, TimeUnit.MILLISECONDS) ?: return 0
                if (chunk.isEmpty()) return AudioRecord.ERROR_DEAD_OBJECT
                chunk.copyInto(data, offset)
                return chunk.size
            }
        })
        // Delivers the start that startForegroundService would give the service.
        controller.startCommand(0, 1)
        // As MainActivity does once the service is bound and RECORD_AUDIO is granted.
        service.setCallbacks(object : VoiceUiCallbacks {
            override fun onTranscript(text: String, isFinal: Boolean) { events.add("transcript $text $isFinal") }
            override fun onWakeWordDetected() { events.add("wake") }
            override fun onKwsStatusChanged(statusText: String) { events.add("status $statusText") }
            override fun onVoiceState(state: String) { events.add("state $state") }
        })
        service.updateServerConfig(server.url)
        service.startWakeWordListening()
        awaitMode(MicMode.KWS_IDLE)
    }

    @After
    fun stop() {
        controller.destroy()
        server.stop()
    }

    private fun awaitMode(mode: MicMode) = Host.waitUntil("mode $mode") { Host.modeOf(service) == "Modus: $mode" }

    private fun await(event: String) = Host.waitUntil(event) { event in events }

    /**
     * speak(5) queues 5 loud and then 10 quiet chunks, 15 in all; the tests rely on the quiet tail
     * to end the utterance.
     */
    private fun speak(chunks: Int) {
        repeat(chunks) { mic.add(loud) }
        repeat(10) { mic.add(quiet) }
    }

    /**
     * Registering a resolver for RecognitionService.SERVICE_INTERFACE makes SpeechRecognizer count
     * as available; the package and class names are arbitrary.
     */
    private fun enableRecognizer() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } },
        )
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun wakeWordPlaysTheChimeCapturesAndPostsTheUtterance() {
        assertTrue(service.diagnosticsSummary.startsWith("KWS: OK"))
        // "en-GB" is passed as the page language and reaches the server as lang=en, which is
        // checked below.
        service.onDashboardPageLoaded("${server.url}/", "en-GB")
        // Five loud chunks while idle are enough to raise the wake event.
        repeat(5) { mic.add(loud) }
        await("wake")
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())
        awaitMode(MicMode.CAPTURE_SERVER_WAV)
        speak(5)
        await("transcript Licht an true")
        // 44 header bytes plus 15 × 3200 = 48,044 bytes: only the chunks of speak(5), not the five
        // that triggered the wake word.
        assertEquals(44 + 15 * 3200, server.bodies.single().size)
        assertEquals("lang=en", server.queries.single())
        assertEquals(listOf("state listening", "state thinking"), events.filter { it.startsWith("state") })
        assertEquals("Modus: KWS_IDLE", Host.modeOf(service))
    }

    @Test
    fun aRecorderErrorIsReportedAndTheWakeWordCanStartAgain() {
        mic.add(ShortArray(0))
        await("status Mikrofon-Fehler")
        // After the recorder dies the mode drops to STOPPED, and a fresh startWakeWordListening
        // must work again.
        awaitMode(MicMode.STOPPED)
        service.startWakeWordListening()
        repeat(5) { mic.add(loud) }
        await("wake")
    }

    @Test
    fun noSpeechGoesBackToIdle() {
        service.startManualListening()
        awaitMode(MicMode.CAPTURE_SERVER_WAV)
        // Forty-five silent chunks, 72,000 samples, never start an utterance.
        repeat(45) { mic.add(quiet) }
        await("state idle")
        awaitMode(MicMode.KWS_IDLE)
        assertTrue(server.bodies.isEmpty())
    }

    @Test
    fun tapToTalkStopsEarlyWithWhatWasHeard() {
        service.startManualListening()
        await("state listening")
        awaitMode(MicMode.CAPTURE_SERVER_WAV)
        repeat(3) { mic.add(loud) }
        // The stop comes only after all three loud chunks have been read, so there is speech to
        // upload.
        Host.waitUntil("speech read") { mic.isEmpty() }
        service.stopManualListening()
        // The early finish takes effect with the next chunk read.
        Host.waitUntil("upload") { if (mic.isEmpty()) mic.add(quiet); Thread.sleep(20); server.bodies.isNotEmpty() }
        // 13 chunks is what speak(3) would have sent with its full silent tail; the early stop has
        // to send less.
        assertTrue(server.bodies.single().size < 44 + 13 * 3200)
        await("transcript Licht an true")
    }

    @Test
    fun server503MovesTheCaptureToSpeechRecognizerInTheLanguage() {
        enableRecognizer()
        server.status = 503
        // updateLanguage("en") reaches the recognizer as "en-US"; without it the default is
        // "de-DE", as the next test shows.
        service.updateLanguage("en")
        service.startManualListening()
        awaitMode(MicMode.CAPTURE_SERVER_WAV)
        speak(3)
        // After the 503 the same utterance moves to SpeechRecognizer, and at the end the
        // diagnostics report the fallback.
        awaitMode(MicMode.CAPTURE_ANDROID_STT)
        Host.waitUntil("recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Partial results come out as transcripts with isFinal false, and final results with true.
        recognizer.triggerOnPartialResults(results("Licht"))
        recognizer.triggerOnResults(results("Licht an"))
        await("transcript Licht an true")
        assertTrue("transcript Licht false" in events)
        awaitMode(MicMode.KWS_IDLE)
        assertTrue(service.diagnosticsSummary.endsWith("Fallback aktiv)"))
    }

    @Test
    fun disabledServerSttCapturesWithSpeechRecognizerAndItsErrorGoesIdle() {
        enableRecognizer()
        // With server STT off, manual listening goes straight to SpeechRecognizer and never posts
        // audio.
        service.setServerSttEnabled(false)
        service.startManualListening()
        awaitMode(MicMode.CAPTURE_ANDROID_STT)
        Host.waitUntil("recognizer") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("de-DE", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // ERROR_NO_MATCH ends the capture: the state goes idle and the mode goes back to wake-word
        // idle.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        await("state idle")
        awaitMode(MicMode.KWS_IDLE)
        assertTrue(server.bodies.isEmpty())
    }

    @Test
    fun nativeSpeechPausesTheWakeWordUntilTheEchoGuardElapses() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The init result is delivered by hand before anything is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        service.updateLanguage("en")
        service.speakNative("Hallo")
        await("state speaking")
        assertEquals("Hallo", shadowOf(tts).lastSpokenText)
        // The language "en" sets the voice to Locale.US.
        assertEquals(Locale.US, shadowOf(tts).currentLanguage)
        Host.waitUntil("speech done") { "state idle" in events }
        assertEquals("Modus: PAUSED_ECHO_GUARD", Host.modeOf(service))
        // The echo guard after speech outlasts 300 ms of looper time and ends within 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("Modus: PAUSED_ECHO_GUARD", Host.modeOf(service))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        awaitMode(MicMode.KWS_IDLE)

        service.speakNative("Noch einmal")
        // A stop right after speakNative halts the engine.
        service.stopSpeakingNative()
        assertTrue(shadowOf(tts).isStopped)
    }

    @Test
    fun pageTtsPausesTheWakeWordAndTheStatusFollows() {
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Reads the text of the notification the service posts under id 1042.
        fun notificationText() = notifications.getNotification(1042).extras.getString(Notification.EXTRA_TEXT)
        service.setWakeWordPaused(true)
        awaitMode(MicMode.PAUSED_ECHO_GUARD)
        await("status Echo-Schutz aktiv (TTS)")
        assertEquals("Echo-Schutz aktiv (TTS)", notificationText())
        service.setWakeWordPaused(false)
        // Its status comes after the echo guard is scheduled.
        Host.waitUntil("guard scheduled") { events.count { it == "status Echo-Schutz aktiv (TTS)" } == 2 }
        // 350 ms of looper time is enough for the echo guard, as in the test above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        Host.waitUntil("ready notification") { notificationText() == "Sprachchat bereit (Tippen zum Sprechen)" }
        assertEquals("Modus: KWS_IDLE", Host.modeOf(service))
        service.startManualListening()
        // Manual listening also updates the status text.
        await("status Kira hört zu…")
    }
}
