/*
 * Drives VoiceCoordinator with callbacks that only append their names to calls, so each test
 * checks both the resulting MicMode and the exact order of recorder, Android STT and echo-guard
 * requests; JUnit builds a new instance per test, so calls starts empty.
 */
package com.belvevex.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class VoiceCoordinatorTest {
    private val calls = ArrayList<String>()
    private val coordinator = VoiceCoordinator(
        onStartAudioRecord = { calls.add("startRecord") },
        onStopAudioRecord = { calls.add("stopRecord") },
        onStartAndroidStt = { calls.add("startStt") },
        onStopAndroidStt = { calls.add("stopStt") },
        onScheduleEchoGuard = { calls.add("guard $it") },
    )

    @Test
    fun wakeWordCapturesOnServerAndFallsBackToAndroidSttOn503() {
        coordinator.startKws()
        // The repeated start logs no second startRecord.
        coordinator.startKws()
        assertEquals(MicMode.KWS_IDLE, coordinator.mode)
        coordinator.onWakeWordDetected()
        assertEquals(MicMode.CAPTURE_SERVER_WAV, coordinator.mode)
        // The wake word logs nothing, since the recorder keeps running into server capture; the
        // 503 then stops it, starts Android STT and clears serverSttSupported.
        coordinator.onServerStt503()
        assertEquals(MicMode.CAPTURE_ANDROID_STT, coordinator.mode)
        assertFalse(coordinator.serverSttSupported)
        coordinator.onAndroidSttFinished()
        assertEquals(MicMode.KWS_IDLE, coordinator.mode)
        // The next capture goes to Android STT until the cache is reset.
        coordinator.onWakeWordDetected()
        assertEquals(MicMode.CAPTURE_ANDROID_STT, coordinator.mode)
        coordinator.resetServerSttCache()
        // Android STT finishing logs startRecord but never stopStt, and the manual start after it
        // logs nothing because the recorder is already on.
        coordinator.onAndroidSttFinished()
        coordinator.startManualListening()
        assertEquals(MicMode.CAPTURE_SERVER_WAV, coordinator.mode)
        assertEquals(listOf("startRecord", "stopRecord", "startStt", "startRecord", "stopRecord", "startStt", "startRecord"), calls)
    }

    @Test
    fun pauseHoldsIdleUntilTheEchoGuardElapses() {
        coordinator.startKws()
        coordinator.setNativeTtsSpeaking(true)
        assertEquals(MicMode.PAUSED_ECHO_GUARD, coordinator.mode)
        coordinator.setWakeWordPaused(true)
        // TTS ending schedules the 350 ms guard once; entering the pause logged no stopRecord.
        coordinator.setNativeTtsSpeaking(false)
        coordinator.onEchoGuardElapsed()
        assertEquals(MicMode.PAUSED_ECHO_GUARD, coordinator.mode)
        coordinator.setWakeWordPaused(false)
        // Neither the elapse while paused nor unpausing resumes listening; only the next elapse
        // returns to KWS_IDLE, and it logs no startRecord.
        assertEquals(MicMode.PAUSED_ECHO_GUARD, coordinator.mode)
        coordinator.onEchoGuardElapsed()
        assertEquals(MicMode.KWS_IDLE, coordinator.mode)
        assertEquals(listOf("startRecord", "guard 350"), calls)
    }

    @Test
    fun captureKeepsItsModeWhilePausedAndA503ThenWaits() {
        coordinator.startManualListening()
        coordinator.setWakeWordPaused(true)
        assertEquals(MicMode.CAPTURE_SERVER_WAV, coordinator.mode)
        // While paused, a 503 neither falls back nor logs a call; finishing the capture then stops
        // the recorder and waits in the pause.
        coordinator.onServerStt503()
        assertEquals(MicMode.CAPTURE_SERVER_WAV, coordinator.mode)
        coordinator.onServerCaptureFinished()
        assertEquals(MicMode.PAUSED_ECHO_GUARD, coordinator.mode)
        coordinator.stopAll()
        assertEquals(MicMode.STOPPED, coordinator.mode)
        // After stopAll nothing more is logged, and a late 503 is ignored.
        coordinator.onServerStt503()
        assertEquals(MicMode.STOPPED, coordinator.mode)
        assertEquals(listOf("startRecord", "stopRecord"), calls)
    }

    @Test
    fun failedRecorderStopsUnlessAndroidSttCaptures() {
        coordinator.startKws()
        // A recorder failure while idle stops everything without logging stopRecord.
        coordinator.onAudioRecordFailed()
        assertEquals(MicMode.STOPPED, coordinator.mode)
        coordinator.serverSttSupported = false
        // With serverSttSupported cleared, manual listening starts Android STT without the
        // recorder, so a recorder failure leaves that capture running.
        coordinator.startManualListening()
        coordinator.onAudioRecordFailed()
        assertEquals(MicMode.CAPTURE_ANDROID_STT, coordinator.mode)
        coordinator.stopAll()
        assertEquals(listOf("startRecord", "startStt", "stopStt"), calls)
    }
}
