/*
 * Decodes raw MIDI from the DJ2GO2 into DjActions calls. handle splits the status byte into type
 * and channel, then routes channels 0 and 1 to deck buttons and knobs, 4 and 5 to pads, and 15 to
 * global controls. The pitch MSB and cue-held flag for each deck, and the press time for each
 * note, persist between calls, so messages must be fed in the order they arrived. inferredPadMode
 * changes only on pad presses and has the shape ledMessages takes as its padMode argument.
 */
package dj.mono.controller

import dj.mono.core.DjActions
import dj.mono.core.LEFT
import dj.mono.core.PITCH_RANGE_PERCENT
import dj.mono.core.PadMode
import dj.mono.core.RIGHT

/**
 * Controller → app-action dispatcher for the DJ2GO2. Stateful (pitch MSB/LSB
 * assembly, cue hold, long-press timing, inferred pad modes) but free of
 * Android types; unmapped input is ignored.
 *
 * NOTE_ON is a press, NOTE_OFF or NOTE_ON with velocity 0 is a release.
 * Held controls (cue, jog-touch, long-press load/browse) use both; one-shot
 * triggers (play, sync, monitor, pads) fire on press only.
 */
class Dj2go2Mapping(private val actions: DjActions) {

    /** When set, the pitch fader direction is flipped. */
    var pitchInverted = false

    /** Pad mode per deck, inferred from the pad note range the controller sends. */
    val inferredPadMode: Array<PadMode> = Array(2) { PadMode.CUES }

    /** Last pitch MSB per deck, held until the LSB arrives. */
    private val pitchMsb = IntArray(2) { 64 }
    /** Whether cue is held per deck, so only a held cue gets its release. */
    private val cueHeld = BooleanArray(2)

    // Long-press timing for the load and browse buttons: note → press time.
    private val pressedAtMs = LongArray(128) { NOT_PRESSED }

    /** Feed one inbound message. */
    fun handle(msg: MidiMessage, nowMs: Long) {
        // Example: status 0x91 gives type 0x90 and channel 1, a note-on for the right deck.
        val type = msg.status and 0xF0
        val ch = msg.status and 0x0F
        // Realtime clock (0xF8) and system common/realtime are not channel
        // messages — their low nibbles must not alias into a deck/section.
        if (msg.status !in 0x80 until 0xF0) return
        val d1 = msg.data1
        // The value is clamped to 0..127, while an out-of-range note or controller number drops
        // the whole message, which also keeps pressedAtMs indexes in bounds.
        val d2 = msg.data2.coerceIn(0, 127)
        if (d1 !in 0..127) return
        // Full MIDI: NOTE_ON with velocity 0 IS a release.
        val isOn = type == NOTE_ON && d2 > 0
        // A NOTE_OFF is a release whatever its velocity; other types such as aftertouch set
        // neither flag.
        val isOff = type == NOTE_OFF || (type == NOTE_ON && d2 == 0)

        // Channels 2, 3 and 6 to 14 match no branch and are dropped.
        when (ch) {
            0, 1 ->
                if (type == NOTE_OFF || type == NOTE_ON) deckNote(ch, d1, isOn, isOff)
                else if (type == CC) deckCc(ch, d1, d2)
            // Channel 4 becomes deck 0 and channel 5 becomes deck 1; pad releases and pad CCs are
            // ignored.
            PADS_LEFT, PADS_RIGHT ->
                if (isOn) padNote(ch - PADS_LEFT, d1)
            GLOBAL ->
                if (type == NOTE_OFF || type == NOTE_ON) globalNote(d1, isOn, isOff, nowMs)
                else if (type == CC) globalCc(d1, d2)
        }
    }

    private fun deckNote(deck: Int, note: Int, isOn: Boolean, isOff: Boolean) {
        when (note) {
            0 -> if (isOn) actions.playPause(deck)
            1 -> when {
                isOn -> {
                    cueHeld[deck] = true
                    actions.cueDown(deck)
                }
                // A release with no recorded press sends no cueUp, so cueUp never arrives without
                // an earlier cueDown.
                isOff && cueHeld[deck] -> {
                    cueHeld[deck] = false
                    actions.cueUp(deck)
                }
            }
            2 -> if (isOn) actions.sync(deck)
            6 -> when {
                isOn -> actions.jogTouch(deck, true)
                // Unlike cue, the jog release is sent even without a recorded touch.
                isOff -> actions.jogTouch(deck, false)
            }
            27 -> if (isOn) actions.togglePfl(deck)
        }
    }

    private fun deckCc(deck: Int, cc: Int, v: Int) {
        when (cc) {
            6 -> {
                // Seven-bit two's complement: 1 gives +1, 127 gives -1, 65 gives -63, and 64 stays
                // +64; a value of 0 sends nothing.
                val ticks = if (v > 64) v - 128 else v
                if (ticks != 0) actions.jogTurn(deck, ticks)
            }
            9 -> {
                // The MSB is sent at once with LSB 0, so the fader moves even if no LSB follows.
                pitchMsb[deck] = v
                sendPitch(deck, v, 0)
            }
            22 -> actions.setLevel(deck, v / 127f)
            41 -> sendPitch(deck, pitchMsb[deck], v)
            else -> Unit
        }
    }

    private fun sendPitch(deck: Int, msb: Int, lsb: Int) {
        // 16256 is 127 * 128, so MSB 127 with LSB 0 reaches 1 and any higher LSB is clamped.
        // Example: MSB 64 with LSB 0 gives p ≈ 0.504, about +0.06 percent, while MSB 0 gives -8.
        val p = ((msb * 128 + lsb) / 16256f).coerceIn(0f, 1f)   // 0..1
        val percent = (2f * p - 1f) * PITCH_RANGE_PERCENT
        actions.setPitch(deck, if (pitchInverted) -percent else percent)
    }

    private fun padNote(deck: Int, note: Int) {
        // The pad note ranges never overlap, so the mode follows from the note alone.
        val (mode, idx) = when (note) {
            in 1..4 -> PadMode.CUES to (note - 1)
            in 9..12 -> {
                // Delete-cue notes: the deck stays in Cues mode.
                inferredPadMode[deck] = PadMode.CUES
                // Notes 9..12 delete hot cues 0..3 and never reach actions.pad.
                actions.deleteHotCue(deck, note - 9)
                return
            }
            in 17..20 -> PadMode.AUTO to (note - 17)
            in 33..36 -> PadMode.MANUAL to (note - 33)
            in 49..52 -> PadMode.SAMPLER to (note - 49)
            else -> return
        }
        // The controller reported its mode; track it.
        if (mode != inferredPadMode[deck]) {
            inferredPadMode[deck] = mode
        }
        // idx is always 0..3 because each range spans four notes.
        actions.pad(deck, mode, idx)
    }

    private fun globalNote(note: Int, isOn: Boolean, isOff: Boolean, nowMs: Long) {
        when (note) {
            // Load / browse-rotary long-press tracking (press stamps, release resolves).
            LOAD_LEFT, LOAD_RIGHT, BROWSE_PUSH -> {
                if (isOn) {
                    // A repeated press while held keeps the first timestamp.
                    if (pressedAtMs[note] == NOT_PRESSED) pressedAtMs[note] = nowMs
                } else if (isOff && pressedAtMs[note] != NOT_PRESSED) {
                    // Example: a press at 500 ms and a release at 1600 ms give 1100, a long press
                    // that unloads; a release at 1400 loads instead.
                    val longPress = nowMs - pressedAtMs[note] >= LONG_PRESS_MS
                    pressedAtMs[note] = NOT_PRESSED
                    when (note) {
                        LOAD_LEFT -> if (longPress) actions.unload(LEFT) else actions.loadSelected(LEFT)
                        LOAD_RIGHT -> if (longPress) actions.unload(RIGHT) else actions.loadSelected(RIGHT)
                        else -> if (longPress) actions.browseToggleExpand() else actions.browseToggleFocus()
                    }
                }
            }
        }
    }

    private fun globalCc(cc: Int, v: Int) {
        when (cc) {
            0 -> {
                // Unlike the jog, 64 reads as -64 here; 1 scrolls +1 and 127 scrolls -1.
                val delta = if (v < 64) v else v - 128
                if (delta != 0) actions.browseScroll(delta)
            }
            // Maps 0..127 onto -1..+1; 64 gives about +0.008, not exactly 0.
            8 -> actions.setCrossfader(v / 127f * 2f - 1f)
            10 -> actions.setMasterGain(v / 127f)
            12 -> actions.setCueGain(v / 127f)
            else -> Unit
        }
    }

    private companion object {
        const val NOTE_OFF = 0x80
        const val NOTE_ON = 0x90
        const val CC = 0xB0
        /**
         * Channels as they appear in the low nibble of the status byte.
         */
        const val PADS_LEFT = 4
        const val PADS_RIGHT = 5
        const val GLOBAL = 15
        const val LOAD_LEFT = 2
        const val LOAD_RIGHT = 3
        const val BROWSE_PUSH = 6
        const val LONG_PRESS_MS = 1000L
        /**
         * Marks a button with no pending press; the release path checks it before measuring.
         */
        const val NOT_PRESSED = Long.MIN_VALUE
    }
}
