/*
 * Builds a full LED snapshot from AppState, the pad modes and the loaded-sample flags. It is keyed
 * by the same status and note numbers that Dj2go2Mapping decodes, and ledDiff compares two
 * snapshots to produce MIDI messages. The caller holds the previous snapshot and passes it to
 * ledDiff with the new one; nothing here keeps state between calls.
 */
package dj.mono.controller

import dj.mono.core.AppState
import dj.mono.core.DeckUi
import dj.mono.core.PadMode
import kotlin.math.abs

/**
 * Mirror lighting for the DJ2GO2 (values 0 = off, 127 = on).
 *
 * Pure DJ logic, no Android: [ledMessages] produces the full lit map for the
 * current [AppState] + pad mode; [ledDiff] turns old→new into MIDI to send.
 */
const val LED_ON = 127
const val LED_OFF = 0

/** How close the position must be to the cue point for the cue LED to light. */
private const val CUE_LED_TOLERANCE_SEC = 0.05

/**
 * Each base is the first note of a pad range decoded in Dj2go2Mapping, so pad i of a mode is base
 * + i.
 */
private val PAD_BASE = mapOf(
    PadMode.CUES to 1,
    PadMode.AUTO to 17,
    PadMode.MANUAL to 33,
    PadMode.SAMPLER to 49,
)

/**
 * The complete set of controls for [state] and each deck's pad mode, as
 * `(status-byte, note) -> value`. Drive this into [ledDiff] against the
 * previous set to emit only what changed.
 */
fun ledMessages(
    state: AppState,
    padMode: Array<PadMode>,
    samplesLoaded: BooleanArray,
): Map<Pair<Int, Int>, Int> {
    // Every call writes the same 42 keys (4 transport, 16 pad and 1 load per deck), which fit in
    // capacity 64 without rehashing.
    val out = HashMap<Pair<Int, Int>, Int>(64)
    fun led(out: HashMap<Pair<Int, Int>, Int>, status: Int, note: Int, on: Boolean) {
        out[status to note] = if (on) LED_ON else LED_OFF
    }
    for (deck in 0 until 2) {
        // A missing deck is filled from a default DeckUi, so a short decks list still yields every
        // key.
        val d = state.decks.getOrNull(deck) ?: DeckUi()
        val other = state.decks.getOrNull(1 - deck) ?: DeckUi()
        // The cue LED uses a 0.05 s window: a position of 10.02 s with the cue point at 10.00 s
        // lights it.
        val onCh = 0x90 + deck   // note-on status for this deck

        // Play lit = playing.
        led(out, onCh, 0, d.playing)
        // Cue lit = stopped at the cue point, not paused elsewhere.
        led(
            out, onCh, 1,
            d.loaded && !d.playing &&
                abs(d.positionSec - d.cuePointSec) < CUE_LED_TOLERANCE_SEC,
        )
        // Sync lit = BPM matches the other deck, directly or at half/double.
        led(out, onCh, 2, tempoMatches(d, other))
        // Monitor lit = deck is in the headphone cue.
        led(out, onCh, 27, d.pfl)

        // Pad LEDs: one range per mode, synced to that deck's CURRENT mode.
        val padCh = 0x94 + deck
        // Status 0x94 or 0x95 addresses pad channel 4 or 5; a missing mode falls back to CUES.
        val mode = padMode.getOrNull(deck) ?: PadMode.CUES
        for ((m, base) in PAD_BASE) {
            for (i in 0 until 4) {
                // Every range gets a key on each call, so a mode switch turns the old range off as
                // an ordinary value change.
                val active = m == mode && when (m) {
                    PadMode.CUES -> d.hotCuesSec.getOrElse(i) { null } != null
                    PadMode.AUTO -> false
                    PadMode.MANUAL -> i == 2 && d.loopActive // LOOP pad lit while looping
                    // Sample flags run four per deck, so deck 1 pad 2 reads index 6; a short array
                    // reads as not loaded.
                    PadMode.SAMPLER -> samplesLoaded.getOrElse(deck * 4 + i) { false }
                }
                // Only the current mode's range is ever lit.
                led(out, padCh, base + i, active)
            }
        }
        // Load button lit while the deck has a track loaded.
        led(out, 0x9F, deck + 2, d.loaded)
    }
    return out
}

/** BPM tolerance within which two decks count as one tempo, either directly
 *  or related by half/double. */
private const val SYNC_LED_TOLERANCE_BPM = 0.05

private fun tempoMatches(a: DeckUi, b: DeckUi): Boolean {
    // Example: 128 and 64.02 BPM match, because 128 minus 128.04 is 0.04.
    if (!a.loaded || !b.loaded || a.bpm <= 0 || b.bpm <= 0) return false
    return abs(a.bpm - b.bpm) < SYNC_LED_TOLERANCE_BPM ||
        abs(a.bpm - b.bpm * 2) < SYNC_LED_TOLERANCE_BPM ||
        abs(a.bpm * 2 - b.bpm) < SYNC_LED_TOLERANCE_BPM
}

/**
 * Minimal transport: only the keys whose value changed, as MIDI messages.
 * Stale keys from [old] that are absent from [new] are turned off (e.g. the
 * old pad mode's range), so no stray LED is left lit.
 */
fun ledDiff(old: Map<Pair<Int, Int>, Int>, new: Map<Pair<Int, Int>, Int>): List<MidiMessage> {
    val changes = ArrayList<MidiMessage>()
    for ((k, v) in new) {
        // A key missing from old compares as null, so against an empty old map every key is sent,
        // including those at 0.
        if (old[k] != v) changes.add(MidiMessage(k.first, k.second, v))
    }
    for ((k, v) in old) {
        // Keys that were already 0 in old need no off message.
        if (k !in new && v != 0) changes.add(MidiMessage(k.first, k.second, 0))
    }
    // Lights-off before lights-on, then by status and note.
    changes.sortWith(compareBy<MidiMessage>({ it.data2 != 0 }, { it.status }, { it.data1 }))
    return changes
}
