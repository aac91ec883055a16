package dj.mono.ui

import dj.mono.core.DeckUi
import dj.mono.core.PadMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TouchRulesTest {
    @Test fun softTakeoverLetsTheFingerWinAndSendsOnlyChanges() {
        val s = SoftTakeover(0.2f)
        s.onExternal(0.3f)
        assertEquals(0.6f, s.onTouch(0.6f))
        assertNull(s.onTouch(0.6f))
        s.onExternal(0.9f)
        assertEquals(0.6f, s.display)
        s.release(); s.onExternal(0.9f)
        assertEquals(0.9f, s.display)
        assertEquals(0.9f, s.onTouch(0.9f))
    }

    @Test fun pitchFractionRoundTripsAndTouchMathClamps() {
        assertEquals(0.25f, pitchToFraction(4f, true))
        assertEquals(4f, fractionToPitch(pitchToFraction(4f, true), true))
        assertEquals(1f, pitchToFraction(20f, false))
        assertEquals(131, dragToTicks(100f, 100f))
        assertEquals(0, flingToNudgeTicks(150f, 100f))
        assertEquals(-50, flingToNudgeTicks(-2000f, 100f))
        assertEquals(400..600, waveformWindow(10.0, 4.0, 50, 1000))
        assertEquals(0..99, waveformWindow(0.5, 4.0, 50, 100))
        assertTrue(waveformWindow(-10.0, 4.0, 50, 100).isEmpty())
        assertEquals(3L, firstBeatIndexAtOrAfter(1.5000000001, 0.0, 0.5))
        assertEquals(4L, firstBeatIndexAtOrAfter(1.6, 0.0, 0.5))
    }

    @Test fun padsAndCueLightFromDeckState() {
        val d = DeckUi(loaded = true, hotCuesSec = listOf(null, 2.0, null, null), cuePointSec = 1.0, positionSec = 1.0)
        assertFalse(padLit(d, PadMode.CUES, 0)); assertTrue(padLit(d, PadMode.CUES, 1))
        assertTrue(cueLit(d))
        assertFalse(cueLit(d.copy(positionSec = 5.0)))
    }
}
