/*
 * Wraps a sherpa-onnx keyword spotter that loads a streaming zipformer2 transducer, its tokens and
 * a keywords file through the given AssetManager, and keeps one decoding stream for the object's
 * lifetime. acceptPcm16 scales each 16-bit chunk to floats, appends it to that stream and decodes
 * ready frames until a keyword appears. After a keyword is found, the stream is reset so later
 * audio is matched from scratch. Every public method locks the instance, so feeding, resetting and
 * releasing the shared stream cannot interleave.
 */
package com.belvevex.kiosk

import android.content.res.AssetManager
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

class SherpaKwsSpotter(
    assetManager: AssetManager,
) {
    private val tag = "SherpaKwsSpotter"

    private val spotter: KeywordSpotter
    private val stream: OnlineStream

    init {
        val featConfig = FeatureConfig().apply {
            // Must equal the sampleRate passed to acceptWaveform below, since both describe the
            // same 16 kHz input.
            sampleRate = 16000
            featureDim = 80
        }

        val modelConfig = OnlineTransducerModelConfig().apply {
            encoder = "kws/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
            decoder = "kws/decoder-epoch-12-avg-2-chunk-16-left-64.onnx"
            joiner = "kws/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
        }

        val onlineModelConfig = OnlineModelConfig().apply {
            transducer = modelConfig
            tokens = "kws/tokens.txt"
            numThreads = 2
            provider = "cpu"
            modelType = "zipformer2"
            debug = false
        }

        val kwsConfig = KeywordSpotterConfig().apply {
            this.featConfig = featConfig
            this.modelConfig = onlineModelConfig
            maxActivePaths = 4
            keywordsFile = "kws/keywords.txt"
            keywordsScore = 2.4f
            keywordsThreshold = 0.06f
            numTrailingBlanks = 0
        }

        // Construction loads the model files, so creating this object is the expensive step and
        // happens once.
        spotter = KeywordSpotter(assetManager = assetManager, config = kwsConfig)
        stream = spotter.createStream("")
        Log.i(tag, "Sherpa-ONNX KeywordSpotter initialized successfully for wake-word 'Kira'")
    }

    @Synchronized
    fun acceptPcm16(samples: ShortArray, count: Int): String? {
        // An empty or negative count returns before the stream is touched; otherwise only
        // samples[0 until count] are read, so count must not exceed samples.size. Dividing by
        // 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
        if (count <= 0) return null

        // Convert 16-bit PCM (ShortArray) to Float normalization between -1.0 and 1.0
        val floatSamples = FloatArray(count) { i ->
            samples[i] / 32768.0f
        }

        // Pass chunk to Sherpa-ONNX
        stream.acceptWaveform(floatSamples, sampleRate = 16000)

        // Decode if we have enough audio
        while (spotter.isReady(stream)) {
            // Decodes one ready step at a time and checks the result after each step, so a hit
            // returns at once without draining any remaining ready frames.
            spotter.decode(stream)
            val result = spotter.getResult(stream)
            // A blank keyword means this step matched nothing, so the loop continues.
            val keyword = result.keyword.trim()
            if (keyword.isNotEmpty()) {
                Log.i(tag, "Wake-word detected: $keyword (tokens=${result.tokens.joinToString(" ")})")
                // Reset the stream so the next detection starts fresh.
                spotter.reset(stream)
                return keyword
            }
        }

        // Null means this chunk finished no keyword; the audio stays in the stream for later
        // calls.
        return null
    }

    @Synchronized
    fun reset() {
        spotter.reset(stream)
    }

    @Synchronized
    fun release() {
        // Each release has its own try, so a failure freeing the stream still lets the spotter be
        // freed; the stream goes first because it was created by the spotter.
        try { stream.release() } catch (t: Throwable) { Log.w(tag, "Error releasing KWS stream", t) }
        try { spotter.release() } catch (t: Throwable) { Log.w(tag, "Error releasing KeywordSpotter", t) }
    }
}
