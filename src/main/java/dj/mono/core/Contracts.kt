/*
 * Shared constants for deck indices, jog scaling, loop-pad lengths and pitch range.
 */
package dj.mono.core

/**
 * Deck indices 0 and 1 match positions in AppState.decks.
 */
const val LEFT = 0
const val RIGHT = 1

/** Encoder ticks per jog platter revolution. */
const val JOG_TICKS_PER_REV = 236
/** Seconds of track per jog tick: one platter revolution moves 1.8 s. */
const val SEC_PER_JOG_TICK = 1.8 / JOG_TICKS_PER_REV

/** Loop lengths in beats for the auto-loop pads. */
val AUTO_LOOP_BEATS = floatArrayOf(1f, 2f, 4f, 8f)
/** Manual-loop length in beats. */
const val MANUAL_PAD3_LOOP_BEATS = 4f
/** Pitch range in percent. */
const val PITCH_RANGE_PERCENT = 8f
