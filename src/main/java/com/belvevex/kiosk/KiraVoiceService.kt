/*
 * Runs a foreground microphone service that waits for a spoken keyword, records one utterance and
 * turns it into text, either by uploading WAV to a server or through the platform
 * SpeechRecognizer. A VoiceCoordinator holds the mic mode and calls back into this class to start
 * or stop the recording thread and the recognizer. Coordinator transitions from the UI, TTS
 * callbacks, the recording thread and STT results are posted to one control executor, so they are
 * applied one at a time in submission order. The recording thread reads 100 ms chunks and, by
 * mode, feeds them to the keyword spotter or to a VAD session. Finished PCM is encoded and
 * uploaded on a separate STT executor, and UI callbacks and notification updates go through the
 * main thread.
 */
package com.belvevex.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android Foreground Service coordinating the microphone for the unified
 * voice chat.
 *
 * - Owns exactly one [AudioRecord] instance.
 * - Feeds idle audio to [SherpaKwsSpotter]; the wake word ("Kira") starts
 *   [RmsVadSession] capture for server STT.
 * - Manual tap capture via [startManualListening] / [stopManualListening].
 * - Native TTS via [NativeTtsManager].
 * - Echo guard: [setWakeWordPaused] / after native TTS stops.
 */
class KiraVoiceService : Service() {

  /**
   * Lets a client bound in the same process get this service instance directly and call its public
   * methods.
   */
  inner class LocalBinder : Binder() {
    fun getService(): KiraVoiceService = this@KiraVoiceService
  }

  private val binder = LocalBinder()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Single worker thread that serializes coordinator transitions. Because each task runs to
   * completion before the next starts, mode changes never interleave.
   */
  private val micControlExecutor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "KiraMicControlThread")
  }
  /**
   * Kept apart from the control thread so a slow HTTP upload cannot delay mode changes or stop
   * requests.
   */
  private val sttExecutor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "KiraSttUploadThread")
  }

  /**
   * Written by the binding client's thread and read inside main-thread posts, hence volatile.
   */
  @Volatile
  private var uiCallbacks: VoiceUiCallbacks? = null

  private var kwsSpotter: SherpaKwsSpotter? = null
  private var nativeTts: NativeTtsManager? = null

  /**
   * Assigned on the control thread and read there when a capture is submitted, so each upload uses
   * one consistent URL.
   */
  @Volatile
  private var serverUrl: String = KioskUrl.DEFAULT_SERVER_URL

  /**
   * Set directly on the caller's thread by every setter, and read on the control and main threads.
   * The setters map any tag starting with "en" to "en" and everything else to "de", so only those
   * two values occur.
   */
  @Volatile
  private var languageCode: String = "de"

  /**
   * The coordinator drives the mic through these callbacks. The echo-guard lambda reads
   * echoGuardRunnable only when it is invoked after construction, and it removes any pending run
   * first, so only the latest delay takes effect.
   */
  private val coordinator: VoiceCoordinator = VoiceCoordinator(
    onStartAudioRecord = ::startAudioRecordThread,
    onStopAudioRecord = ::stopAudioRecordThreadBlocking,
    onStartAndroidStt = ::startAndroidSpeechRecognizerOnMain,
    onStopAndroidStt = ::cancelAndroidSpeechRecognizerOnMain,
    onScheduleEchoGuard = { delayMs ->
      mainHandler.removeCallbacks(echoGuardRunnable)
      mainHandler.postDelayed(echoGuardRunnable, delayMs)
    }
  )

  /**
   * Each recording thread gets its own stop flag. Clearing an old handle's flag therefore cannot
   * stop a newer thread started afterwards.
   */
  private class RecordHandle(
    val thread: Thread,
    val active: AtomicBoolean
  )

  /**
   * Set by the start callback and cleared by the stop callback, both invoked through the
   * coordinator.
   */
  private var activeRecordHandle: RecordHandle? = null

  /**
   * Replaced on the control thread when a capture starts and cleared by the recording thread when
   * the capture ends, hence volatile.
   */
  @Volatile
  private var activeVadSession: RmsVadSession? = null

  /**
   * Raised by stopManualListening and consumed once by the recording thread through getAndSet, so
   * a single stop request ends one capture.
   */
  private val finishVadEarly = AtomicBoolean(false)

  /**
   * Posted on the main thread after the echo-guard delay, then hops to the control thread. It
   * clears spotter state before the coordinator leaves the pause.
   */
  private val echoGuardRunnable = Runnable {
    micControlExecutor.execute {
      kwsSpotter?.reset()
      coordinator.onEchoGuardElapsed()
      publishStatus()
    }
  }

  /**
   * Created, cancelled and destroyed only inside main-thread posts.
   */
  private var speechRecognizer: SpeechRecognizer? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    kwsSpotter = createKwsSpotter()
    // TTS callbacks are moved onto the control thread so the speaking flag changes in order with
    // other transitions.
    nativeTts = NativeTtsManager(
      context = this,
      onSpeechStarted = {
        Log.i(TAG, "NativeTts onSpeechStarted")
        micControlExecutor.execute {
          coordinator.setNativeTtsSpeaking(true)
          mainHandler.post { uiCallbacks?.onVoiceState("speaking") }
          publishStatus()
        }
      },
      onSpeechFinished = {
        Log.i(TAG, "NativeTts onSpeechFinished")
        micControlExecutor.execute {
          coordinator.setNativeTtsSpeaking(false)
          // Idle is reported only when no capture is running, so a capture started during speech
          // is not shown as idle.
          val mode = coordinator.mode
          if (mode != MicMode.CAPTURE_SERVER_WAV && mode != MicMode.CAPTURE_ANDROID_STT) {
            mainHandler.post { uiCallbacks?.onVoiceState("idle") }
          }
          publishStatus()
        }
      }
    )
  }

  /** No spotter when the keywords file names tokens that the tokens file lacks, or when it fails. */
  private fun createKwsSpotter(): SherpaKwsSpotter? {
    return try {
      // Both asset files are read fully into lines. Every validation error is logged, and any
      // error leaves the service without a spotter.
      val keywords = assets.open("kws/keywords.txt").bufferedReader().use { it.readLines() }
      val tokens = assets.open("kws/tokens.txt").bufferedReader().use { it.readLines() }
      val errors = KeywordsValidator.validateAgainstTokens(keywords, tokens)
      errors.forEach { Log.e(TAG, "kws/keywords.txt: $it") }
      if (errors.isEmpty()) SherpaKwsSpotter(assets) else null
    } catch (throwable: Throwable) {
      Log.e(TAG, "Unable to create the KWS spotter", throwable)
      null
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = buildNotification("Sprachchat bereit (Tippen zum Sprechen)")
    try {
      // From API 29 the foreground service must declare the microphone type to keep recording in
      // the background. A failure is only logged and the service continues.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
      } else {
        @Suppress("DEPRECATION")
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (throwable: Throwable) {
      Log.e(TAG, "Unable to enter microphone foreground service mode", throwable)
    }
    // Every start command resets the coordinator to its stopped state. Listening resumes only
    // through startWakeWordListening or a manual tap.
    micControlExecutor.execute {
      coordinator.stopAll()
      publishStatus()
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder = binder

  /**
   * Cancels the echo guard first so it cannot queue work on an executor that is about to shut
   * down.
   */
  override fun onDestroy() {
    mainHandler.removeCallbacks(echoGuardRunnable)
    // Waits up to 2 s for stopAll, which itself may join the recording thread for up to 2 s, so
    // the mic is normally released before the executors are shut down.
    val stopFuture = micControlExecutor.submit { coordinator.stopAll() }
    try {
      stopFuture.get(2000, TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
      // best effort
    }
    // Posted to the main thread. Since onDestroy runs there, the destroy happens after this method
    // returns.
    destroySpeechRecognizerOnMain()
    nativeTts?.shutdown()
    kwsSpotter?.release()
    kwsSpotter = null
    micControlExecutor.shutdownNow()
    sttExecutor.shutdownNow()
    super.onDestroy()
  }

  fun setCallbacks(callbacks: VoiceUiCallbacks?) {
    uiCallbacks = callbacks
    // Publishing right away gives a newly attached UI the current status text.
    publishStatus()
  }

  fun updateServerConfig(url: String, lang: String = languageCode) {
    val normalized = KioskUrl.normalize(url)
    // Examples: "en-GB" becomes "en" and "fr" becomes "de". The server STT cache is reset only
    // when the normalized URL actually differs.
    languageCode = if (lang.startsWith("en", ignoreCase = true)) "en" else "de"
    micControlExecutor.execute {
      if (normalized != serverUrl) {
        serverUrl = normalized
        coordinator.resetServerSttCache()
      }
    }
  }

  fun onDashboardPageLoaded(url: String, lang: String) {
    val normalized = KioskUrl.normalize(url)
    languageCode = if (lang.startsWith("en", ignoreCase = true)) "en" else "de"
    // Unlike updateServerConfig, this assigns the URL unconditionally and leaves the coordinator's
    // server STT cache as it is.
    micControlExecutor.execute {
      serverUrl = normalized
    }
  }

  fun setServerSttEnabled(enabled: Boolean) {
    micControlExecutor.execute {
      // Read by the recording thread when a keyword is heard, to decide whether the loop winds
      // itself down.
      coordinator.serverSttSupported = enabled
    }
  }

  fun updateLanguage(lang: String) {
    languageCode = if (lang.startsWith("en", ignoreCase = true)) "en" else "de"
  }

  val diagnosticsSummary: String
    get() {
      // Read on the caller's thread. The text reflects whether a spotter exists and the current
      // coordinator mode.
      val kwsStatus = if (kwsSpotter != null) "OK (Sherpa-ONNX Zipformer int8)" else "FEHLER"
      val sttMode = if (coordinator.serverSttSupported) {
        "Server (/api/kira/stt) + Android Fallback"
      } else {
        "Android SpeechRecognizer (Fallback aktiv)"
      }
      return "KWS: $kwsStatus\nModus: ${coordinator.mode}\nSTT: $sttMode"
    }

  /** Starts wake-word listening; the activity calls it once RECORD_AUDIO is granted. */
  fun startWakeWordListening() {
    micControlExecutor.execute {
      coordinator.startKws()
      publishStatus()
    }
  }

  /**
   * A pending echo guard is removed so it cannot fire in the middle of the new capture.
   */
  fun startManualListening() {
    mainHandler.removeCallbacks(echoGuardRunnable)
    micControlExecutor.execute {
      // The flag is cleared and a fresh VAD session is installed before the mode switch, so the
      // recording thread never sees a stale stop request or old audio.
      finishVadEarly.set(false)
      activeVadSession = RmsVadSession()
      coordinator.startManualListening()
      mainHandler.post { uiCallbacks?.onVoiceState("listening") }
      publishStatus()
    }
  }

  fun stopManualListening() {
    micControlExecutor.execute {
      // Server capture ends on the next chunk through the flag. The Android recognizer is asked to
      // stop and still delivers its results.
      when (coordinator.mode) {
        MicMode.CAPTURE_SERVER_WAV -> finishVadEarly.set(true)
        MicMode.CAPTURE_ANDROID_STT -> mainHandler.post {
          try {
            speechRecognizer?.stopListening()
          } catch (throwable: Throwable) {
            Log.w(TAG, "Error stopping SpeechRecognizer", throwable)
          }
        }
        else -> {
          // Other modes: no-op
        }
      }
    }
  }

  fun speakNative(text: String) {
    // Uses the language code as it stands at call time.
    nativeTts?.speak(text, languageCode)
  }

  fun stopSpeakingNative() {
    nativeTts?.stop()
  }

  fun setWakeWordPaused(paused: Boolean) {
    Log.i(TAG, "setWakeWordPaused($paused) called (current mode=${coordinator.mode})")
    micControlExecutor.execute {
      coordinator.setWakeWordPaused(paused)
      Log.i(TAG, "setWakeWordPaused($paused) -> mode=${coordinator.mode}")
      publishStatus()
    }
  }

  /** Called when the wake word is detected; [source] names the detector. */
  fun triggerWakeWordDetected(source: String = "sherpa-onnx") {
    micControlExecutor.execute {
      Log.i(TAG, "Wake-word 'Kira' triggered ($source)")
      // Triggered from the recording thread, but everything here runs on the control thread. It
      // repeats the reset that startManualListening does before the coordinator enters capture.
      playWakeConfirmationChime()
      finishVadEarly.set(false)
      activeVadSession = RmsVadSession()
      coordinator.onWakeWordDetected()
      mainHandler.post {
        uiCallbacks?.onWakeWordDetected()
        uiCallbacks?.onVoiceState("listening")
      }
      publishStatus()
    }
  }

  private fun playWakeConfirmationChime() {
    try {
      // A new generator at volume 55 of 100 plays a 90 ms beep and is released 220 ms later, after
      // the tone has finished.
      val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55)
      generator.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
      mainHandler.postDelayed({
        try {
          generator.release()
        } catch (_: Throwable) {
        }
      }, 220)
    } catch (_: Throwable) {
      // Chime failures are ignored.
    }
  }

  private fun startAudioRecordThread() {
    val existing = activeRecordHandle
    // Returns early while a live thread is still meant to run, so repeated start calls reuse the
    // running recorder.
    if (existing != null && existing.active.get() && existing.thread.isAlive) {
      return
    }
    val loopActive = AtomicBoolean(true)
    val thread = Thread({
      val minBufBytes = AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
      // Example: if the minimum is 1280 bytes, doubling gives 2560, which is raised to 6400 bytes,
      // the size of two 1600-sample PCM16 chunks.
      val bufferSizeBytes = (minBufBytes * 2).coerceAtLeast(CHUNK_SAMPLES * 2 * 2)
      var recorder: AudioRecord? = null
      var aec: AcousticEchoCanceler? = null
      var ns: NoiseSuppressor? = null
      var agc: AutomaticGainControl? = null
      try {
        recorder = AudioRecord(
          MediaRecorder.AudioSource.MIC,
          SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSizeBytes
        )
        // The loop flag is cleared before the failure is reported, so the catch below does not
        // report it a second time. The finally block still releases the recorder.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
          Log.e(TAG, "AudioRecord failed to initialize (state=${recorder.state})")
          loopActive.set(false)
          micControlExecutor.execute {
            coordinator.onAudioRecordFailed()
            mainHandler.post { uiCallbacks?.onVoiceState("idle") }
            publishStatus("Mikrofon nicht verfügbar")
          }
          return@Thread
        }

        // Each effect is attached to this recorder's session only if the device offers it. create
        // may return null, hence the safe calls.
        if (AcousticEchoCanceler.isAvailable()) {
          aec = AcousticEchoCanceler.create(recorder.audioSessionId)
          aec?.enabled = true
        }
        if (NoiseSuppressor.isAvailable()) {
          ns = NoiseSuppressor.create(recorder.audioSessionId)
          ns?.enabled = true
        }
        if (AutomaticGainControl.isAvailable()) {
          agc = AutomaticGainControl.create(recorder.audioSessionId)
          agc?.enabled = true
        }

        recorder.startRecording()
        Log.i(TAG, "AudioRecord streaming started (16kHz mono PCM16, session=${recorder.audioSessionId})")
        val chunk = ShortArray(CHUNK_SAMPLES)
        // A cleared flag is noticed after the current read returns, so stopping takes up to about
        // one 100 ms chunk.
        while (loopActive.get()) {
          val read = recorder.read(chunk, 0, chunk.size)
          // A negative result is an AudioRecord error code: the loop ends and reports a mic
          // failure below. Zero samples are skipped.
          if (read < 0) throw IllegalStateException("AudioRecord.read returned $read")
          if (read == 0) continue
          // The mode is read afresh for every chunk, so a transition applies from the next chunk
          // on.
          when (coordinator.mode) {
            MicMode.CAPTURE_SERVER_WAV -> {
              val vad = activeVadSession ?: RmsVadSession().also { activeVadSession = it }
              // On an early stop the current chunk is fed first so it is included. An empty or
              // null result ends the capture without an upload.
              if (finishVadEarly.getAndSet(false)) {
                vad.feed(chunk, read)
                val early = vad.finishEarly()
                activeVadSession = null
                // The spotter is reset so the next idle phase starts without leftover state.
                kwsSpotter?.reset()
                micControlExecutor.execute {
                  if (early != null && early.isNotEmpty()) {
                    submitWavForServerSttOnControlThread(early)
                  } else {
                    coordinator.onServerCaptureFinished()
                    mainHandler.post { uiCallbacks?.onVoiceState("idle") }
                    publishStatus()
                  }
                }
                continue
              }
              when (vad.feed(chunk, read)) {
                VadStatus.COMPLETE_SPEECH -> {
                  // The PCM is taken out before the session is dropped, and the upload is handed
                  // to the control thread.
                  val pcm = vad.toShortArray()
                  activeVadSession = null
                  kwsSpotter?.reset()
                  micControlExecutor.execute {
                    submitWavForServerSttOnControlThread(pcm)
                  }
                }
                VadStatus.TIMEOUT_NO_SPEECH -> {
                  Log.i(TAG, "VAD timeout with no speech; returning to KWS_IDLE")
                  activeVadSession = null
                  kwsSpotter?.reset()
                  micControlExecutor.execute {
                    coordinator.onServerCaptureFinished()
                    mainHandler.post { uiCallbacks?.onVoiceState("idle") }
                    publishStatus()
                  }
                }
                else -> {
                  // CONTINUE — keep capturing
                }
              }
            }
            MicMode.KWS_IDLE -> {
              val keyword = kwsSpotter?.acceptPcm16(chunk, read)
              if (keyword != null) {
                // Without server STT the session falls back to the Android recognizer, so this
                // loop stops itself to free the mic. The trigger is still queued.
                if (!coordinator.serverSttSupported) {
                  // Fallback session will switch to Android STT; wind down KWS now.
                  loopActive.set(false)
                }
                triggerWakeWordDetected("sherpa:$keyword")
              }
            }
            MicMode.CAPTURE_ANDROID_STT,
            MicMode.PAUSED_ECHO_GUARD,
            MicMode.STOPPED -> {
              // No audio processing in these modes.
            }
          }
        }
      } catch (throwable: Throwable) {
        Log.e(TAG, "Error inside AudioRecord loop", throwable)
        // A failure is reported only if the loop was still meant to run. An exception after a
        // deliberate stop cleared the flag is only logged.
        if (loopActive.get()) {
          micControlExecutor.execute {
            coordinator.onAudioRecordFailed()
            mainHandler.post { uiCallbacks?.onVoiceState("idle") }
            publishStatus("Mikrofon-Fehler")
          }
        }
      } finally {
        // The effects are released before the recorder that owns their audio session.
        loopActive.set(false)
        try { aec?.release() } catch (_: Throwable) {}
        try { ns?.release() } catch (_: Throwable) {}
        try { agc?.release() } catch (_: Throwable) {}
        try { recorder?.stop() } catch (_: Throwable) {}
        try { recorder?.release() } catch (_: Throwable) {}
        Log.i(TAG, "AudioRecord released cleanly")
      }
    }, "KiraAudioRecordThread")
    // The handle is stored before the thread starts, so a stop request issued right away can
    // already find it.
    activeRecordHandle = RecordHandle(thread, loopActive)
    thread.start()
  }

  private fun stopAudioRecordThreadBlocking() {
    // The handle is cleared first so that a later start always creates a new thread. Joining from
    // the recording thread itself would only wait out the timeout, so that join is skipped. After
    // 2 s the method returns even if the thread is still alive.
    val handle = activeRecordHandle ?: return
    activeRecordHandle = null
    handle.active.set(false)
    if (handle.thread !== Thread.currentThread()) {
      try {
        handle.thread.join(2000)
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
  }

  private fun submitWavForServerSttOnControlThread(pcm: ShortArray) {
    // Runs on the control thread. The URL and language are captured now, so later config changes
    // do not affect this upload.
    val wavBytes = VadWavCodec.encodePcm16MonoWav(pcm, SAMPLE_RATE)
    val url = serverUrl
    val lang = languageCode
    // The coordinator leaves capture mode before the upload, so the mic can return to listening
    // while the request runs.
    coordinator.onServerCaptureFinished()
    mainHandler.post { uiCallbacks?.onVoiceState("thinking") }
    publishStatus()
    sttExecutor.execute {
      when (val result = SttHttpClient.transcribeWav(url, wavBytes, lang)) {
        is SttResult.Success -> {
          Log.i(TAG, "Server STT transcript received (${result.text.length} chars)")
          mainHandler.post {
            if (result.text.isNotBlank()) {
              uiCallbacks?.onTranscript(result.text, isFinal = true)
            } else {
              uiCallbacks?.onVoiceState("idle")
            }
          }
        }
        is SttResult.Unconfigured503 -> {
          // The coordinator decides whether to switch to the Android recognizer. "listening" is
          // shown only if it actually did.
          Log.i(TAG, "Server STT returned 503; switching session to Android SpeechRecognizer fallback")
          micControlExecutor.execute {
            coordinator.onServerStt503()
            if (coordinator.mode == MicMode.CAPTURE_ANDROID_STT) {
              mainHandler.post { uiCallbacks?.onVoiceState("listening") }
            }
            publishStatus()
          }
        }
        is SttResult.Failure -> {
          // The coordinator already left capture before the upload, so only the UI needs
          // resetting.
          Log.w(TAG, "Server STT failed: ${result.message}")
          mainHandler.post { uiCallbacks?.onVoiceState("idle") }
        }
      }
    }
  }

  private fun startAndroidSpeechRecognizerOnMain() {
    // SpeechRecognizer must be used on the main thread, so the whole setup runs in a main-thread
    // post.
    mainHandler.post {
      if (!SpeechRecognizer.isRecognitionAvailable(this)) {
        Log.w(TAG, "Android SpeechRecognizer not available on device")
        micControlExecutor.execute {
          coordinator.onAndroidSttFinished()
          mainHandler.post { uiCallbacks?.onVoiceState("idle") }
          publishStatus()
        }
        return@post
      }
      // The recognizer is created once and reused, and its listener is attached only at creation.
      val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
        it.setRecognitionListener(object : RecognitionListener {
          override fun onReadyForSpeech(params: Bundle?) {
            uiCallbacks?.onVoiceState("listening")
          }
          override fun onBeginningOfSpeech() {}
          override fun onRmsChanged(rmsdB: Float) {}
          override fun onBufferReceived(buffer: ByteArray?) {}
          override fun onEndOfSpeech() {}
          override fun onPartialResults(partialResults: Bundle?) {
            // Only the first hypothesis is used, trimmed. Empty partial results are dropped.
            val partial = partialResults
              ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
              ?.firstOrNull()
              ?.trim()
              .orEmpty()
            if (partial.isNotEmpty()) {
              uiCallbacks?.onTranscript(partial, isFinal = false)
            }
          }
          override fun onResults(results: Bundle?) {
            val text = results
              ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
              ?.firstOrNull()
              ?.trim()
              .orEmpty()
            Log.i(TAG, "Android SpeechRecognizer final transcript received (${text.length} chars)")
            // The coordinator is updated before the transcript is posted. An empty final result is
            // shown as idle.
            micControlExecutor.execute {
              coordinator.onAndroidSttFinished()
              publishStatus()
              mainHandler.post {
                if (text.isNotEmpty()) {
                  uiCallbacks?.onTranscript(text, isFinal = true)
                } else {
                  uiCallbacks?.onVoiceState("idle")
                }
              }
            }
          }
          override fun onError(error: Int) {
            Log.w(TAG, "Android SpeechRecognizer error code=$error")
            micControlExecutor.execute {
              coordinator.onAndroidSttFinished()
              publishStatus()
              mainHandler.post { uiCallbacks?.onVoiceState("idle") }
            }
          }
          override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        speechRecognizer = it
      }
      // Only "en" maps to en-US. Any other code requests de-DE.
      val localeTag = if (languageCode == "en") "en-US" else "de-DE"
      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      }
      try {
        recognizer.startListening(intent)
        Log.i(TAG, "Started Android SpeechRecognizer ($localeTag)")
      } catch (throwable: Throwable) {
        Log.e(TAG, "Failed to start Android SpeechRecognizer", throwable)
        micControlExecutor.execute {
          coordinator.onAndroidSttFinished()
          publishStatus()
          mainHandler.post { uiCallbacks?.onVoiceState("idle") }
        }
      }
    }
  }

  private fun cancelAndroidSpeechRecognizerOnMain() {
    mainHandler.post {
      try {
        // cancel discards the session without delivering results, unlike stopListening.
        speechRecognizer?.cancel()
      } catch (_: Throwable) {
        // ignore
      }
    }
  }

  private fun destroySpeechRecognizerOnMain() {
    mainHandler.post {
      try {
        speechRecognizer?.destroy()
      } catch (_: Throwable) {
        // ignore
      }
      speechRecognizer = null
    }
  }

  private fun publishStatus(overrideText: String? = null) {
    // An override text, used for mic errors, replaces the mode text. STOPPED shows the same text
    // as KWS_IDLE.
    val statusText = overrideText ?: when (coordinator.mode) {
      MicMode.KWS_IDLE -> "Sprachchat bereit (Tippen zum Sprechen)"
      MicMode.CAPTURE_SERVER_WAV, MicMode.CAPTURE_ANDROID_STT -> "Kira hört zu…"
      MicMode.PAUSED_ECHO_GUARD -> "Echo-Schutz aktiv (TTS)"
      MicMode.STOPPED -> "Sprachchat bereit (Tippen zum Sprechen)"
    }
    // Updates the ongoing notification in place through the shared ID and mirrors the text to the
    // UI on the main thread.
    val manager = getSystemService(NotificationManager::class.java)
    manager?.notify(NOTIFICATION_ID, buildNotification(statusText))
    mainHandler.post { uiCallbacks?.onKwsStatusChanged(statusText) }
  }

  private fun createNotificationChannel() {
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // Low importance keeps the persistent microphone notification quiet and without a badge.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Kira Sprachassistent (Wake-Word)",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Lokale Offline-Wake-Word-Erkennung (Sherpa-ONNX)"
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(statusText: String): Notification {
    // Tapping the notification opens the app's launcher activity. Without a launch intent no
    // content intent is set. FLAG_IMMUTABLE is required for PendingIntents on newer Android
    // versions.
    val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("BelveVex · Kira")
      .setContentText(statusText)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(openIntent)
      .build()
  }

  companion object {
    private const val TAG = "KiraVoiceService"
    private const val CHANNEL_ID = "kira_kws_channel"
    private const val NOTIFICATION_ID = 1042
    /**
     * 1600 samples at 16000 Hz make 100 ms chunks of 3200 bytes in PCM16 mono.
     */
    private const val SAMPLE_RATE = 16000
    private const val CHUNK_SAMPLES = 1600
  }
}
