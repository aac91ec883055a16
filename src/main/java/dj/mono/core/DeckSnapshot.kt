/*
 * Holds one deck's playback, tempo, cue and loop values as mutable fields, using -1.0 for unset
 * positions.
 */
package dj.mono.core

/**
 * Mutable per-deck state filled from the engine.
 */
class DeckSnapshot {
    var loaded = false
    var positionSec = 0.0
    var durationSec = 0.0
    var playing = false
    var effectiveBpm = 0.0
    var pitchPercent = 0f
    var loopActive = false

    // -1.0 marks an unset hot cue slot.
    val hotCuesSec = DoubleArray(4) { -1.0 }
    var cuePointSec = 0.0
    /**
     * Both loop bounds start at -1.0, the same value DeckUi uses for no loop.
     */
    var loopStartSec = -1.0
    var loopEndSec = -1.0
}
