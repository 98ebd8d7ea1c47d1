/*
 * Checks VadWavCodec's PCM16 mono WAV layout and RMS scale, then feeds RmsVadSession loud and
 * silent chunks to pin down each VadStatus, the audio kept before speech, the silence that ends a
 * capture, the no-speech timeout and the length cap; each test builds its own session.
 */
package com.belvevex.kiosk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VadTest {
    /**
     * 8000 / 32768 is about 0.244 of full scale, and 1600 samples are 100 ms at the 16 kHz that
     * the 1000 ms cap of 16000 samples implies.
     */
    private val loud = ShortArray(1600) { 8000 }
    private val quiet = ShortArray(1600)

    @Test
    fun wavHeaderDescribesPcm16Mono() {
        // Three samples give 6 data bytes after a 44-byte header, 50 in all; the RIFF size leaves
        // out its first 8 bytes (42), byte rate is 16000 × 2 = 32000, and the second sample sits
        // at 44 + 2 = 46.
        val wav = VadWavCodec.encodePcm16MonoWav(shortArrayOf(1, -2, 300), 16000)
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(50, wav.size)
        assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        assertEquals(42, b.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8, Charsets.US_ASCII))
        assertEquals(1, b.getShort(20).toInt())
        assertEquals(1, b.getShort(22).toInt())
        assertEquals(16000, b.getInt(24))
        assertEquals(32000, b.getInt(28))
        assertEquals("data", String(wav, 36, 4, Charsets.US_ASCII))
        assertEquals(6, b.getInt(40))
        assertEquals(-2, b.getShort(46).toInt())
    }

    @Test
    fun rmsIsNormalizedOverTheCountedSamples() {
        assertEquals(1.0, VadWavCodec.computeNormalizedRms(shortArrayOf(-32768, -32768), 2), 1e-9)
        // Only the first count samples are read: with count 1 just 16384 counts, giving 16384 /
        // 32768 = 0.5, and count 0 gives 0.0 rather than dividing by zero.
        assertEquals(0.5, VadWavCodec.computeNormalizedRms(shortArrayOf(16384, 0, 32767), 1), 1e-9)
        assertEquals(0.0, VadWavCodec.computeNormalizedRms(shortArrayOf(1), 0), 0.0)
    }

    @Test
    fun speechKeepsPreRollAndEndsAfterTheSilenceHold() {
        val vad = RmsVadSession()
        repeat(5) { assertEquals(VadStatus.WAITING_FOR_SPEECH, vad.feed(ShortArray(1000) { 1 }, 1000)) }
        assertNull(vad.finishEarly())
        assertEquals(VadStatus.RECORDING_SPEECH, vad.feed(loud, loud.size))
        // Nine silent chunks are 14400 samples, still short of the hold; the tenth reaches 16000
        // and ends the capture.
        repeat(9) { assertEquals(VadStatus.RECORDING_SPEECH, vad.feed(quiet, quiet.size)) }
        assertEquals(VadStatus.COMPLETE_SPEECH, vad.feed(quiet, quiet.size))
        val pcm = vad.toShortArray()
        // 4000 samples of pre-roll, then the loud chunk and 16000 silent samples.
        assertEquals(4000 + 1600 + 16000, pcm.size)
        assertEquals(1, pcm[0].toInt())
        assertEquals(8000, pcm[4000].toInt())
        assertArrayEquals(pcm, vad.finishEarly())
    }

    @Test
    fun noSpeechTimesOutAndLongSpeechIsCapped() {
        val waiting = RmsVadSession()
        // 44 silent chunks are 70400 samples; the count-0 feed adds none, and the 45th counted
        // chunk, at 72000 samples, times out.
        repeat(44) { assertEquals(VadStatus.WAITING_FOR_SPEECH, waiting.feed(quiet, quiet.size)) }
        assertEquals(VadStatus.WAITING_FOR_SPEECH, waiting.feed(quiet, 0))
        assertEquals(VadStatus.TIMEOUT_NO_SPEECH, waiting.feed(quiet, quiet.size))

        val talking = RmsVadSession(maxDurationMs = 1000)
        repeat(9) { assertEquals(VadStatus.RECORDING_SPEECH, talking.feed(loud, loud.size)) }
        assertEquals(VadStatus.COMPLETE_SPEECH, talking.feed(loud, loud.size))
        assertEquals(16000, talking.toShortArray().size)
    }
}
