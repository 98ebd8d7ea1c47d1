/*
 * Checks the app's pure rules as plain JUnit tests: URL normalization and API URLs, origin
 * matching, brightness mapping, corner-tap counting, keyword validation and utterance tracking.
 */
package com.belvevex.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun normalizeAddsSchemeTrimsSlashesAndFallsBack() {
        assertEquals("http://kiosk.lan:3080", KioskUrl.normalize("  kiosk.lan:3080/// "))
        // An existing scheme is kept in its own case.
        assertEquals("HTTPS://kiosk.lan", KioskUrl.normalize("HTTPS://kiosk.lan/"))
        assertEquals(KioskUrl.DEFAULT_SERVER_URL, KioskUrl.normalize(""))
        // A URL with no host falls back to the default, even when it has a port.
        assertEquals(KioskUrl.DEFAULT_SERVER_URL, KioskUrl.normalize("http:///"))
        assertEquals(KioskUrl.DEFAULT_SERVER_URL, KioskUrl.normalize("http://:80"))
    }

    @Test
    fun apiUrlKeepsOnlyTheOriginOfTheServer() {
        // The path is dropped, the default port 80 is written out and the missing slash before the
        // API path is added.
        assertEquals("http://kiosk.lan:80/api/kira/stt", KioskUrl.apiUrl("kiosk.lan/dashboard", "api/kira/stt"))
        // The host is lowercased and an explicit port is kept.
        assertEquals("https://kiosk.lan:8443/api/x", KioskUrl.apiUrl("https://Kiosk.LAN:8443/a/b", "/api/x"))
    }

    @Test
    fun sameOriginComparesSchemeHostAndDefaultPort() {
        assertTrue(OriginMatcher.isSameOrigin("http://kiosk.lan/page?x=1", "http://KIOSK.lan:80"))
        assertTrue(OriginMatcher.isSameOrigin("https://kiosk.lan:443/", "https://kiosk.lan"))
        assertFalse(OriginMatcher.isSameOrigin("https://kiosk.lan/", "http://kiosk.lan"))
        assertFalse(OriginMatcher.isSameOrigin("http://evil.lan:3080/", "http://kiosk.lan:3080"))
        assertFalse(OriginMatcher.isSameOrigin("http://kiosk.lan:3081/", "http://kiosk.lan:3080"))
        assertFalse(OriginMatcher.isSameOrigin("", "http://kiosk.lan"))
        assertFalse(OriginMatcher.isSameOrigin("about:blank", "http://kiosk.lan"))
    }

    @Test
    fun brightnessKeepsTheSystemValueOutsideTheRangeAndFloorsLowLevels() {
        assertEquals(0.5f, ScreenBrightnessMapper.toWindowBrightness(0.5))
        // 0.0 is raised to the 0.02 floor; 0.99, negative levels and NaN give -1, which leaves the
        // system brightness.
        assertEquals(0.02f, ScreenBrightnessMapper.toWindowBrightness(0.0))
        assertEquals(-1f, ScreenBrightnessMapper.toWindowBrightness(0.99))
        assertEquals(-1f, ScreenBrightnessMapper.toWindowBrightness(-0.1))
        assertEquals(-1f, ScreenBrightnessMapper.toWindowBrightness(Double.NaN))
    }

    @Test
    fun cornerTapsNeedFiveWithinTheWindowAndStartOverAfterATrigger() {
        val detector = CornerTapDetector()
        assertFalse(detector.registerTap(0))
        for (t in listOf(1000L, 2000L, 2400L)) assertFalse(detector.registerTap(t))
        // The tap at 0 is exactly at the cutoff and still counts.
        assertTrue(detector.registerTap(2500))
        for (t in listOf(2600L, 2700L, 2800L, 2900L)) assertFalse(detector.registerTap(t))
        // 2600 is now older than the window.
        assertFalse(detector.registerTap(5101))
        // At 5200 the tap at 2700 is exactly 2500 ms old and counts, so 2700, 2800, 2900, 5101 and
        // 5200 make five.
        assertTrue(detector.registerTap(5200))
    }

    @Test
    fun keywordsValidatorReportsUnknownTokensWithTheirLine() {
        val tokens = listOf("<blk> 0", "▁KI 1", "", "RA 2")
        val keywords = listOf("# comment", "", "▁KI RA @Kira :2.0 #0.1", "▁KI RO @Kiro")
        assertEquals(listOf("Line 4: unknown token 'RO' in '▁KI RO @Kiro'"),
            KeywordsValidator.validateAgainstTokens(keywords, tokens))
        // A bare token line passes.
        assertEquals(emptyList<String>(), KeywordsValidator.validateAgainstTokens(listOf("RA"), tokens))
    }

    @Test
    fun utteranceTrackerEndsOnlyTheActiveUtterance() {
        val tracker = UtteranceStateTracker()
        // A stop or finish with nothing started returns false. A finish for another id ("b") is
        // ignored, and the matching finish ends the utterance once. A null id ends whatever is
        // active, and a stop while "d" speaks returns true and leaves nothing speaking.
        assertFalse(tracker.onStopRequested())
        assertFalse(tracker.onUtteranceFinished(null))
        tracker.onUtteranceStarted("a")
        assertFalse(tracker.onUtteranceFinished("b"))
        assertTrue(tracker.isSpeaking())
        assertTrue(tracker.onUtteranceFinished("a"))
        assertFalse(tracker.onUtteranceFinished("a"))
        tracker.onUtteranceStarted("c")
        assertTrue(tracker.onUtteranceFinished(null))
        tracker.onUtteranceStarted("d")
        assertTrue(tracker.onStopRequested())
        assertFalse(tracker.isSpeaking())
    }
}
