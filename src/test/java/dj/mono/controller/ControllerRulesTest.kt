package dj.mono.controller

import dj.mono.Recorder
import dj.mono.core.AppState
import dj.mono.core.DeckUi
import dj.mono.core.PadMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ControllerRulesTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun parseMidiKeepsRunningStatusAndSkipsRealTimeAndSysex() {
        val m = parseMidi(bytes(0x00, 0x90, 0x3C, 0xF8, 0x7F, 0x3D, 0x00, 0xF0, 0x01, 0x02, 0xF7, 0x05, 0xC1, 0x05, 0x06), 0, 15)
        assertEquals(listOf(MidiMessage(0x90, 0x3C, 0x7F), MidiMessage(0x90, 0x3D, 0), MidiMessage(0xC1, 5, 0), MidiMessage(0xC1, 6, 0)), m)
        assertEquals(listOf(MidiMessage(0x90, 0x3D, 0)), parseMidi(bytes(0x90, 0x3C, 0x90, 0x3D, 0x00), 2, 100))
        assertEquals("C5 07", MidiMessage(0xC5, 7, 99).toHex())
    }

    @Test fun mappingHoldsCueAssemblesPitchAndTimesLoad() {
        val r = Recorder()
        val m = Dj2go2Mapping(r.actions)
        m.handle(MidiMessage(0x81, 1, 0), 0)           // release without press: nothing
        m.handle(MidiMessage(0x91, 1, 127), 0)
        m.handle(MidiMessage(0x91, 1, 0), 0)
        m.handle(MidiMessage(0xB0, 9, 0), 0)
        m.handle(MidiMessage(0xB0, 41, 127), 0)
        m.pitchInverted = true
        m.handle(MidiMessage(0xB0, 9, 127), 0)
        m.handle(MidiMessage(0xB0, 6, 126), 0)          // jog: two ticks back
        m.handle(MidiMessage(0x9F, 2, 127), 1000)
        m.handle(MidiMessage(0x8F, 2, 0), 1500)
        m.handle(MidiMessage(0x9F, 3, 127), 2000)
        m.handle(MidiMessage(0x8F, 3, 0), 3000)
        m.handle(MidiMessage(0xBF, 0, 127), 0)          // browse one up
        m.handle(MidiMessage(0x95, 35, 127), 0)
        m.handle(MidiMessage(0x95, 10, 127), 0)
        assertEquals(listOf(
            "cueDown(1)", "cueUp(1)", "setPitch(0, -8.0)", "setPitch(0, -7.875)", "setPitch(0, -8.0)",
            "jogTurn(0, -2)", "loadSelected(0)", "unload(1)", "browseScroll(-1)",
            "pad(1, MANUAL, 2)", "deleteHotCue(1, 1)",
        ), r.calls)
        assertEquals(PadMode.CUES, m.inferredPadMode[1])
    }

    @Test fun ledsFollowStateAndDiffOnlyChanges() {
        val a = DeckUi(loaded = true, playing = true, bpm = 128.0, hotCuesSec = listOf(1.0, null, null, null))
        val b = DeckUi(loaded = true, bpm = 64.02, positionSec = 10.02, cuePointSec = 10.0)
        val leds = ledMessages(AppState(decks = listOf(a, b)), arrayOf(PadMode.CUES, PadMode.SAMPLER), BooleanArray(8) { it == 6 })
        assertEquals(42, leds.size)
        assertEquals(LED_ON, leds[0x90 to 0]); assertEquals(LED_ON, leds[0x91 to 1]); assertEquals(LED_ON, leds[0x90 to 2])
        assertEquals(LED_ON, leds[0x94 to 1]); assertEquals(LED_OFF, leds[0x94 to 2]); assertEquals(LED_ON, leds[0x95 to 51])
        assertEquals(LED_ON, leds[0x9F to 3])
        val next = leds + ((0x90 to 0) to LED_OFF) - (0x95 to 51) + ((0x95 to 50) to LED_ON)
        assertEquals(listOf(MidiMessage(0x90, 0, 0), MidiMessage(0x95, 51, 0), MidiMessage(0x95, 50, 127)), ledDiff(leds, next))
        assertTrue(ledDiff(leds, leds).isEmpty())
    }
}
