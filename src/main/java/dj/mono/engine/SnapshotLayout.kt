/*
 * Unpacks a flat DoubleArray of engine state into a caller-supplied EngineSnapshot, overwriting
 * both deck snapshots and the engine-level fields in place. It also maps each AudioMode to the
 * integer code sent over the wire. Flags are stored as doubles and read back as true for any
 * nonzero value.
 */
package dj.mono.engine

import dj.mono.core.AudioMode
import dj.mono.core.DeckSnapshot
import dj.mono.core.EngineSnapshot

/**
 * Packed engine state: 2 decks × [DECK_STRIDE] doubles, followed by the running flag and the
 * xrun count, [SIZE] doubles in all. The per-deck field order is kept private to this object.
 */
object SnapshotLayout {
    const val DECK_STRIDE = 14
    const val SIZE = 2 * DECK_STRIDE + 2

    fun unpack(buf: DoubleArray, out: EngineSnapshot) {
        // A buffer shorter than SIZE (30 doubles) leaves every field of out untouched, with no
        // signal to the caller.
        if (buf.size < SIZE) return
        for (d in 0 until 2) {
            // Deck d's fields start at d × 14, so deck 1 starts at index 14; out.decks must hold
            // at least two decks.
            val b = d * DECK_STRIDE
            val k = out.decks[d]
            k.loaded = buf[b] != 0.0
            k.playing = buf[b + 1] != 0.0
            k.positionSec = buf[b + 2]
            k.durationSec = buf[b + 3]
            k.effectiveBpm = buf[b + 4]
            k.pitchPercent = buf[b + 5].toFloat()
            k.cuePointSec = buf[b + 6]
            // The four hot cues take consecutive slots b+7 to b+10, so hotCuesSec must hold at
            // least four entries.
            for (i in 0 until 4) k.hotCuesSec[i] = buf[b + 7 + i]
            k.loopActive = buf[b + 11] != 0.0
            k.loopStartSec = buf[b + 12]
            k.loopEndSec = buf[b + 13]
        }
        // The two engine-level values sit after both decks, at indices 28 and 29.
        val base = 2 * DECK_STRIDE
        out.running = buf[base] != 0.0
        out.xruns = buf[base + 1].toInt()
    }

    /** Wire code for an audio mode; NONE maps to -1. */
    fun modeCode(mode: AudioMode): Int = when (mode) {
        AudioMode.FOUR_CHANNEL -> 0
        AudioMode.TWO_DEVICES -> 1
        AudioMode.SPLIT_CUE -> 2
        AudioMode.PHONE -> 3
        AudioMode.NONE -> -1
    }
}
