/*
 * Cuts one utterance out of a stream of 16-bit PCM chunks using an RMS energy threshold. Before
 * the first loud chunk, chunks go into a short pre-roll and count toward the onset timeout. The
 * first loud chunk moves the pre-roll and itself into a growable buffer. After that, every chunk
 * is recorded and trailing quiet is counted until the silence hold or the length cap completes the
 * session. finishEarly returns null if speech never started.
 */
package com.belvevex.kiosk

import kotlin.collections.ArrayDeque

class RmsVadSession(
    private val sampleRate: Int = 16000,
    onsetTimeoutMs: Long = 4500L,
    silenceHoldMs: Long = 950L,
    maxDurationMs: Long = 12000L,
    private val rmsThreshold: Double = 0.018,
) {
    /**
     * Millisecond settings become sample counts; at 16000 Hz the 950 ms hold is 15200 samples and
     * the 12000 ms cap is 192000, and the Long multiply avoids Int overflow.
     */
    private val onsetTimeoutSamples = ((sampleRate.toLong() * onsetTimeoutMs) / 1000L).toInt()
    private val silenceHoldSamples = ((sampleRate.toLong() * silenceHoldMs) / 1000L).toInt()
    private val maxSamples = ((sampleRate.toLong() * maxDurationMs) / 1000L).toInt()
    /**
     * This is 250 ms, which is 4000 samples at 16000 Hz.
     */
    private val preRollMaxSamples = (sampleRate * 250) / 1000

    private val preRoll = ArrayDeque<ShortArray>()
    private var preRollCount = 0
    private var buffer = ShortArray(sampleRate * 4)
    private var size = 0
    private var speechStarted = false
    private var trailingSilenceSamples = 0
    private var waitingSamples = 0

    private fun appendSamples(src: ShortArray, count: Int) {
        if (count <= 0) return
        if (size + count > buffer.size) {
            var nextCap = buffer.size * 2
            // Capacity doubles until the data fits, so a 64000-sample buffer holding 60000 samples
            // grows to 128000 when 8000 more arrive.
            while (nextCap < size + count) nextCap *= 2
            buffer = buffer.copyOf(nextCap)
        }
        src.copyInto(buffer, destinationOffset = size, startIndex = 0, endIndex = count)
        size += count
    }

    fun feed(samples: ShortArray, count: Int): VadStatus {
        if (count <= 0) {
            return if (speechStarted) VadStatus.RECORDING_SPEECH else VadStatus.WAITING_FOR_SPEECH
        }

        val rms = VadWavCodec.computeNormalizedRms(samples, count)
        val isVoice = rms >= rmsThreshold

        if (!speechStarted) {
            if (isVoice) {
                speechStarted = true
                trailingSilenceSamples = 0
                for (chunk in preRoll) {
                    appendSamples(chunk, chunk.size)
                }
                preRoll.clear()
                preRollCount = 0
                appendSamples(samples, count)
                return if (size >= maxSamples) VadStatus.COMPLETE_SPEECH else VadStatus.RECORDING_SPEECH
            }

            // Keep a short pre-roll so the speech onset is not cut off
            val chunkCopy = samples.copyOf(count)
            // The chunk is copied because the caller's array may be refilled on the next read.
            preRoll.addLast(chunkCopy)
            preRollCount += count
            // Oldest chunks are dropped once the pre-roll exceeds 250 ms, but the newest chunk
            // always stays, even if it alone is longer.
            while (preRollCount > preRollMaxSamples && preRoll.size > 1) {
                val removed = preRoll.removeFirst()
                preRollCount -= removed.size
            }
            waitingSamples += count
            return if (waitingSamples >= onsetTimeoutSamples) VadStatus.TIMEOUT_NO_SPEECH else VadStatus.WAITING_FOR_SPEECH
        }

        appendSamples(samples, count)
        if (isVoice) {
            trailingSilenceSamples = 0
        } else {
            trailingSilenceSamples += count
        }

        // Any loud chunk resets the silence count, so by default it takes 950 ms of consecutive
        // quiet to complete.
        return if (trailingSilenceSamples >= silenceHoldSamples || size >= maxSamples) {
            VadStatus.COMPLETE_SPEECH
        } else {
            VadStatus.RECORDING_SPEECH
        }
    }

    fun finishEarly(): ShortArray? {
        return if (speechStarted && size > 0) toShortArray() else null
    }

    fun toShortArray(): ShortArray = buffer.copyOf(size)
}
