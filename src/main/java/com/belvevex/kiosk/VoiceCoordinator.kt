/*
 * Decides which microphone consumer runs: a raw AudioRecord feed used for wake-word spotting and
 * server WAV capture, or the platform speech recognizer. The result is exposed as mode. Callers
 * report events such as start, wake word, capture finished, server 503, TTS speaking and
 * echo-guard expiry, and the coordinator updates its running flags and invokes the start and stop
 * callbacks. The ensure helpers stop one consumer before starting the other. While either TTS flag
 * is set, idle listening shows PAUSED_ECHO_GUARD; clearing both flags schedules onEchoGuardElapsed
 * after echoGuardDelayMs before KWS resumes. Public methods lock the instance, and mode is
 * volatile for lock-free reads.
 */
package com.belvevex.kiosk

class VoiceCoordinator(
    private val onStartAudioRecord: () -> Unit,
    private val onStopAudioRecord: () -> Unit,
    private val onStartAndroidStt: () -> Unit,
    private val onStopAndroidStt: () -> Unit,
    private val onScheduleEchoGuard: (Long) -> Unit,
    private val echoGuardDelayMs: Long = 350L,
) {
    @Volatile
    var mode: MicMode = MicMode.STOPPED
        private set

    @Volatile
    var serverSttSupported: Boolean = true
        @Synchronized set

    private var wakeWordEnabled = false
    private var audioRecordRunning = false
    private var androidSttRunning = false
    private var externalPausedForTts = false
    private var nativeTtsSpeaking = false
    /**
     * Either pause source alone keeps the coordinator paused.
     */
    private val isPausedForTts: Boolean
        get() = externalPausedForTts || nativeTtsSpeaking

    /**
     * The running flags mirror which callbacks were last invoked, so repeated calls never start or
     * stop a consumer twice.
     */
    private fun ensureAudioRecordStarted() {
        if (androidSttRunning) {
            androidSttRunning = false
            onStopAndroidStt()
        }
        if (!audioRecordRunning) {
            audioRecordRunning = true
            onStartAudioRecord()
        }
    }

    private fun ensureAudioRecordStopped() {
        if (audioRecordRunning) {
            audioRecordRunning = false
            onStopAudioRecord()
        }
    }

    private fun ensureAndroidSttStarted() {
        ensureAudioRecordStopped()
        if (!androidSttRunning) {
            androidSttRunning = true
            onStartAndroidStt()
        }
    }

    private fun ensureAndroidSttStopped() {
        if (androidSttRunning) {
            androidSttRunning = false
            onStopAndroidStt()
        }
    }

    @Synchronized
    fun startKws() {
        wakeWordEnabled = true
        // While TTS is active, AudioRecord still runs but mode stays paused instead of KWS_IDLE.
        if (isPausedForTts) {
            ensureAndroidSttStopped()
            ensureAudioRecordStarted()
            mode = MicMode.PAUSED_ECHO_GUARD
            return
        }
        ensureAudioRecordStarted()
        mode = MicMode.KWS_IDLE
    }

    @Synchronized
    fun stopAll() {
        wakeWordEnabled = false
        externalPausedForTts = false
        nativeTtsSpeaking = false
        ensureAndroidSttStopped()
        ensureAudioRecordStopped()
        mode = MicMode.STOPPED
    }

    @Synchronized
    fun onAudioRecordFailed() {
        // The recorder has already failed, so only the flag is cleared without calling
        // onStopAudioRecord; Android STT capture does not use it and keeps its mode.
        audioRecordRunning = false
        if (mode != MicMode.CAPTURE_ANDROID_STT) {
            mode = MicMode.STOPPED
        }
    }

    @Synchronized
    fun resetServerSttCache() {
        serverSttSupported = true
    }

    @Synchronized
    fun onWakeWordDetected() {
        // Clear both TTS pause flags before capturing the utterance.
        externalPausedForTts = false
        nativeTtsSpeaking = false
        beginUtteranceCapture()
    }

    @Synchronized
    fun startManualListening() {
        wakeWordEnabled = true
        externalPausedForTts = false
        nativeTtsSpeaking = false
        beginUtteranceCapture()
    }

    private fun beginUtteranceCapture() {
        // Once a 503 has cleared serverSttSupported, every later capture goes to the platform
        // recognizer until resetServerSttCache.
        if (serverSttSupported) {
            ensureAndroidSttStopped()
            ensureAudioRecordStarted()
            mode = MicMode.CAPTURE_SERVER_WAV
        } else {
            ensureAndroidSttStarted()
            mode = MicMode.CAPTURE_ANDROID_STT
        }
    }

    @Synchronized
    fun onServerStt503() {
        serverSttSupported = false
        // The flag is still recorded, but a paused or stopped coordinator does not switch to
        // Android STT now.
        if (isPausedForTts || mode == MicMode.STOPPED) return
        ensureAndroidSttStarted()
        mode = MicMode.CAPTURE_ANDROID_STT
    }

    @Synchronized
    fun onServerCaptureFinished() {
        returnToIdleOrPaused()
    }

    @Synchronized
    fun onAndroidSttFinished() {
        // The recognizer has already ended itself, so the flag is cleared without calling
        // onStopAndroidStt.
        androidSttRunning = false
        returnToIdleOrPaused()
    }

    private fun returnToIdleOrPaused() {
        if (isPausedForTts) {
            // With wake word disabled, nothing is started or stopped here; mode becomes paused in
            // both cases.
            if (wakeWordEnabled) ensureAudioRecordStarted()
            mode = MicMode.PAUSED_ECHO_GUARD
            return
        }
        if (wakeWordEnabled) {
            ensureAudioRecordStarted()
            mode = MicMode.KWS_IDLE
        } else {
            ensureAudioRecordStopped()
            mode = MicMode.STOPPED
        }
    }

    /** Sets the external TTS pause flag, keeping the native TTS flag unchanged. */
    @Synchronized
    fun setWakeWordPaused(paused: Boolean) {
        updatePauseFlags(paused, nativeTtsSpeaking)
    }

    @Synchronized
    fun setNativeTtsSpeaking(speaking: Boolean) {
        updatePauseFlags(externalPausedForTts, speaking)
    }

    private fun updatePauseFlags(
        nextExternal: Boolean,
        nextNative: Boolean,
    ) {
        val wasPaused = isPausedForTts
        externalPausedForTts = nextExternal
        nativeTtsSpeaking = nextNative
        val nowPaused = isPausedForTts
        if (nowPaused) {
            // Active captures are not interrupted when TTS starts; only KWS_IDLE or STOPPED turn
            // into PAUSED_ECHO_GUARD.
            if (mode == MicMode.KWS_IDLE || mode == MicMode.STOPPED) {
                mode = MicMode.PAUSED_ECHO_GUARD
            }
        } else if (wasPaused && mode == MicMode.PAUSED_ECHO_GUARD) {
            onScheduleEchoGuard(echoGuardDelayMs)
        }
    }

    @Synchronized
    fun onEchoGuardElapsed() {
        // The state is rechecked because a new pause or another transition may have happened while
        // the timer was pending.
        if (isPausedForTts) return
        if (mode != MicMode.PAUSED_ECHO_GUARD) return
        if (wakeWordEnabled) {
            ensureAudioRecordStarted()
            mode = MicMode.KWS_IDLE
        } else {
            ensureAudioRecordStopped()
            mode = MicMode.STOPPED
        }
    }
}
