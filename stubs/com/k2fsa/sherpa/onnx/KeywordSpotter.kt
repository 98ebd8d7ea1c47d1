/*
 * Stand-in for the sherpa-onnx keyword-spotting engine, whose native library and model can't be
 * had here. It reads keywordsFile through the AssetManager and reports the first keyword once a
 * stream has taken in 0.5 s of loud audio in a row (RMS >= 0.1); it recognises no speech.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)

class OnlineTransducerModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
)

class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
    var debug: Boolean = false,
)

class KeywordSpotterConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var maxActivePaths: Int = 4,
    var keywordsFile: String = "",
    var keywordsScore: Float = 1.0f,
    var keywordsThreshold: Float = 0.25f,
    var numTrailingBlanks: Int = 1,
)

class KeywordSpotterResult(
    val keyword: String,
    val tokens: Array<String>,
)

class OnlineStream {
    internal val pending = ArrayList<FloatArray>()
    internal var loudSamples = 0
    internal var detected = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        pending.add(samples.copyOf())
    }

    fun release() {
        pending.clear()
    }
}

class KeywordSpotter(
    assetManager: AssetManager,
    private val config: KeywordSpotterConfig,
) {
    private val keyword: String
    private val tokens: Array<String>

    init {
        val line = assetManager.open(config.keywordsFile).bufferedReader().use { reader ->
            reader.readLines().map { it.trim() }.first { it.isNotEmpty() && !it.startsWith("#") }
        }
        val words = line.split(Regex("\\s+"))
        keyword = words.firstOrNull { it.startsWith("@") }?.substring(1) ?: line
        tokens = words.filter { !it.startsWith("@") && !it.startsWith(":") && !it.startsWith("#") }.toTypedArray()
    }

    /**
     * The keywords argument is ignored in this stub, so every stream reports the keyword from
     * keywordsFile; in sherpa-onnx a non-empty string sets the keywords for that stream.
     */
    fun createStream(keywords: String): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.pending.isNotEmpty()

    fun decode(stream: OnlineStream) {
        val needed = config.featConfig.sampleRate / 2
        for (chunk in stream.pending) {
            val rms = if (chunk.isEmpty()) 0.0 else sqrt(chunk.sumOf { it.toDouble() * it } / chunk.size)
            stream.loudSamples = if (rms >= 0.1) stream.loudSamples + chunk.size else 0
            if (stream.loudSamples >= needed) stream.detected = true
        }
        stream.pending.clear()
    }

    fun getResult(stream: OnlineStream): KeywordSpotterResult =
        if (stream.detected) KeywordSpotterResult(keyword, tokens) else KeywordSpotterResult("", emptyArray())

    fun reset(stream: OnlineStream) {
        stream.pending.clear()
        stream.loudSamples = 0
        stream.detected = false
    }

    /**
     * Nothing is freed in this stub, whereas sherpa-onnx's release frees the native spotter.
     */
    fun release() = Unit
}
