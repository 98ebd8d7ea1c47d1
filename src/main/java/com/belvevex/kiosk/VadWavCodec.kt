/*
 * Wraps mono 16-bit PCM in a little-endian WAV header and measures loudness as RMS on a 0 to 1
 * scale.
 */
package com.belvevex.kiosk

import java.nio.ByteBuffer
import java.nio.ByteOrder

object VadWavCodec {

    fun encodePcm16MonoWav(pcm: ShortArray, sampleRate: Int = 16000): ByteArray {
        val dataBytes = pcm.size * 2
        val byteRate = sampleRate * 2
        // The header is 44 bytes. For example, 16000 samples give 32000 data bytes, 32044 bytes in
        // total, and a RIFF size field of 32036.
        val totalSize = 44 + dataBytes
        val out = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray(Charsets.US_ASCII))
        out.putInt(totalSize - 8)
        out.put("WAVE".toByteArray(Charsets.US_ASCII))
        out.put("fmt ".toByteArray(Charsets.US_ASCII))
        out.putInt(16)
        out.putShort(1)
        out.putShort(1)
        out.putInt(sampleRate)
        out.putInt(byteRate)
        // The block align is 2, the bytes per frame for one 16-bit channel, which matches byteRate
        // = sampleRate * 2.
        out.putShort(2)
        out.putShort(16)
        out.put("data".toByteArray(Charsets.US_ASCII))
        out.putInt(dataBytes)
        for (s in pcm) out.putShort(s)
        return out.array()
    }

    fun computeNormalizedRms(samples: ShortArray, count: Int): Double {
        if (count <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) {
            val v = samples[i] / 32768.0
            sum += v * v
        }
        // Samples are scaled by 32768 before squaring, so silence gives 0.0 and a constant ±32767
        // signal gives about 1.0; zero count returns 0.0 instead of dividing by zero.
        return kotlin.math.sqrt(sum / count)
    }
}
