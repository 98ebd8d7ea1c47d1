/*
 * Wraps the platform TextToSpeech engine so callers get a started callback and a finished callback
 * around each utterance. Initialization is asynchronous, and speak is ignored until the init
 * callback marks the engine ready. Every path that can end an utterance asks UtteranceStateTracker
 * before calling onSpeechFinished: completion, either error callback, stop, an engine rejection,
 * and an explicit stop or shutdown. shutdown releases the engine, after which speak only logs and
 * returns.
 */
package com.belvevex.kiosk

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID

class NativeTtsManager(
    context: Context,
    private val onSpeechStarted: () -> Unit,
    private val onSpeechFinished: () -> Unit,
) {
    private val tag = "NativeTtsManager"
    private var tts: TextToSpeech? = null
    /**
     * Set from the init callback and read in speak, possibly on another thread.
     */
    @Volatile
    private var ready = false
    private val tracker = UtteranceStateTracker()

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                tts?.setOnUtteranceProgressListener(
                    object : UtteranceProgressListener() {
                        // No handling is needed here, because onSpeechStarted already fires in
                        // speak before the text is queued.
                        override fun onStart(utteranceId: String?) = Unit

                        override fun onDone(utteranceId: String?) {
                            if (tracker.onUtteranceFinished(utteranceId)) {
                                onSpeechFinished()
                            }
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            if (tracker.onUtteranceFinished(utteranceId)) {
                                onSpeechFinished()
                            }
                        }

                        override fun onError(utteranceId: String?, errorCode: Int) {
                            if (tracker.onUtteranceFinished(utteranceId)) {
                                onSpeechFinished()
                            }
                        }

                        override fun onStop(utteranceId: String?, interrupted: Boolean) {
                            if (tracker.onUtteranceFinished(utteranceId)) {
                                onSpeechFinished()
                            }
                        }
                    },
                )
                Log.i(tag, "Android TextToSpeech initialized")
            } else {
                Log.w(tag, "Android TextToSpeech init failed with status=$status")
            }
        }
    }

    fun speak(text: String, languageCode: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return

        val engine = tts
        if (!ready || engine == null) {
            Log.w(tag, "TextToSpeech not ready; skipping native speak")
            return
        }

        // Any code not starting with "en" selects German, so "fr" speaks with the German locale.
        engine.language = if (languageCode.startsWith("en", ignoreCase = true)) Locale.US else Locale.GERMAN

        // A fresh random id per call means callbacks for an utterance flushed by QUEUE_FLUSH carry
        // an id different from the current one.
        val utteranceId = "kira-${UUID.randomUUID()}"
        tracker.onUtteranceStarted(utteranceId)
        onSpeechStarted()
        // If the engine rejects the request, no progress callback will follow, so the finish is
        // reported here.
        if (engine.speak(clean, TextToSpeech.QUEUE_FLUSH, Bundle(), utteranceId) == TextToSpeech.ERROR) {
            if (tracker.onUtteranceFinished(utteranceId)) {
                onSpeechFinished()
            }
        }
    }

    fun stop() {
        // The finished callback fires only when the tracker reports an utterance was in progress,
        // which avoids a finish with nothing playing.
        val wasSpeaking = tracker.onStopRequested()
        if (!wasSpeaking) return
        runCatching { tts?.stop() }.onFailure {
            Log.w(tag, "Failed stopping TTS", it)
        }
        onSpeechFinished()
    }

    fun shutdown() {
        val wasSpeaking = tracker.onStopRequested()
        // Failures while stopping or releasing are swallowed, so the callback and field cleanup
        // below still run.
        runCatching {
            tts?.stop()
            tts?.shutdown()
        }
        if (wasSpeaking) {
            onSpeechFinished()
        }
        tts = null
        ready = false
    }
}
