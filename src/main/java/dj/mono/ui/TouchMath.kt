/*
 * Pure helper functions turn touch gestures and deck state into numbers, strings and on/off flags
 * for the UI. Drags and flings become signed tick counts, and pitch percents map to slider
 * fractions and back. Elapsed seconds become waveform bucket ranges and beat indices. The BPM,
 * pitch and pad captions all go through formatFixed, and the lit checks read DeckUi fields. No
 * state is kept between calls, so the functions can be called in any order.
 */
package dj.mono.ui

import dj.mono.core.AUTO_LOOP_BEATS
import dj.mono.core.DeckUi
import dj.mono.core.MANUAL_PAD3_LOOP_BEATS
import dj.mono.core.PITCH_RANGE_PERCENT
import dj.mono.core.PadMode
import dj.mono.core.SEC_PER_JOG_TICK
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Largest nudge, in ticks, a fling can produce in either direction. */
const val MAX_FLING_TICKS = 50

// sec/sec below which a fling is ignored.
private const val FLING_MIN_SEC_PER_SEC = 2f

// ticks produced per (sec/sec) of fling velocity.
private const val FLING_TICKS_PER_SEC_PER_SEC = 3f

/** m:ss for a time in seconds; truncates toward zero. */
fun formatTime(sec: Double): String {
    if (sec.isNaN() || sec.isInfinite()) return "0:00"
    // Sign is split off so truncation works on the magnitude, e.g. -65.9 gives total 65, m 1, s 5,
    // "-1:05".
    val neg = sec < 0
    val total = abs(sec).toLong()  // truncation, sign handled separately
    val m = total / 60
    val s = total % 60
    val body = "$m:" + (if (s < 10) "0" else "") + "$s"
    return if (neg) "-$body" else body
}

/**
 * Seek delta in ticks for a horizontal drag of [dxPx], given the waveform's
 * pixels-per-second.
 */
fun dragToTicks(dxPx: Float, pxPerSecond: Float): Int {
    if (pxPerSecond <= 0f) return 0
    // Pixels become seconds dragged, which are divided by a fixed constant and rounded to the
    // nearest tick.
    val ticks = (dxPx / pxPerSecond) / SEC_PER_JOG_TICK
    return ticks.roundToInt()
}

/** Nudge ticks (sign = direction) from a fling's px/sec.
 *  Flings slower than 2 sec/sec are ignored. */
fun flingToNudgeTicks(velocityPxPerSec: Float, pxPerSecond: Float): Int {
    if (pxPerSecond <= 0f) return 0
    val secPerSec = velocityPxPerSec / pxPerSecond
    // Example: a 1000 px/s fling at 100 px/s is 10 sec/sec, giving 30 ticks; at 2000 px/s it would
    // be 60, clamped to 50.
    if (abs(secPerSec) < FLING_MIN_SEC_PER_SEC) return 0
    val ticks = (secPerSec * FLING_TICKS_PER_SEC_PER_SEC).roundToInt()
    return ticks.coerceIn(-MAX_FLING_TICKS, MAX_FLING_TICKS)
}

/**
 * The downsample-bucket index range for a waveform window of [windowSec] seconds
 * centred on [positionSec]: where in a [totalPoints]-bucket, [pointsPerSecond]-per-sec
 * array its edges fall, clamped to the array; empty when the window misses it.
 */
fun waveformWindow(
    positionSec: Double,
    windowSec: Double,
    pointsPerSecond: Int,
    totalPoints: Int,
): IntRange {
    if (totalPoints <= 0 || pointsPerSecond <= 0) return IntRange.EMPTY
    // Edges are computed as Long so that a far-off position saturates and is clamped rather than
    // wrapping. Example: position 10, window 4, 50 per second and 1000 points give 400..600.
    val startIdx = floor((positionSec - windowSec / 2) * pointsPerSecond).toLong()
    val endIdx = ceil((positionSec + windowSec / 2) * pointsPerSecond).toLong()
    val last = (totalPoints - 1).toLong()
    // Only a window lying wholly outside 0..last is empty; a partial overlap is clamped to the
    // array's ends.
    if (endIdx < 0L || startIdx > last) return IntRange.EMPTY
    val s = startIdx.coerceIn(0L, last).toInt()
    val e = endIdx.coerceIn(0L, last).toInt()
    return s..e
}

/**
 * The index k of the first beat at or after [tSec], for beats falling at
 * firstBeatSec + k*periodSec. Guards float drift at an integer boundary (k computed a hair
 * above a whole number being pushed to the next beat).
 */
fun firstBeatIndexAtOrAfter(tSec: Double, firstBeatSec: Double, periodSec: Double): Long {
    val k = (tSec - firstBeatSec) / periodSec
    val r = k.roundToLong()
    // A k within 1e-9 of a whole number snaps to it, so 3.0000000001 stays beat 3, while 3.2
    // rounds up to beat 4.
    return if (abs(k - r) < 1e-9) r else ceil(k).toLong()
}

/** Slider fraction for a pitch percent: -8..+8 maps to 0..1, reversed when [inverted]. */
fun pitchToFraction(percent: Float, inverted: Boolean): Float {
    val c = percent.coerceIn(-PITCH_RANGE_PERCENT, PITCH_RANGE_PERCENT)
    // Example: +4% gives (8 + 4) / 16 = 0.75, or 0.25 when inverted.
    val t = (PITCH_RANGE_PERCENT + c) / (2 * PITCH_RANGE_PERCENT)
    return if (inverted) 1f - t else t
}

/** Inverse of [pitchToFraction]. */
fun fractionToPitch(fraction: Float, inverted: Boolean): Float {
    val f = fraction.coerceIn(0f, 1f)
    val t = if (inverted) 1f - f else f
    // This equals 16t - 8, so fraction 0.75 gives back +4%.
    return 2 * t * PITCH_RANGE_PERCENT - PITCH_RANGE_PERCENT
}

// MARK: - Formatting

/** Fixed-precision number with [decimals] digits after the point. */
fun formatFixed(value: Double, decimals: Int): String {
    var scale = 1L
    repeat(decimals) { scale *= 10 }
    // The magnitude is rounded to an integer count of the last digit, e.g. 3.14159 with 2 decimals
    // gives 314, so "3.14".
    val rounded = (abs(value) * scale).roundToLong()
    val int = rounded / scale
    val frac = (rounded % scale).toString().padStart(decimals, '0')
    // A value that rounds to zero loses its sign, so -0.004 prints "0.00", not "-0.00".
    val sign = if (value < 0.0 && rounded != 0L) "-" else ""
    return if (decimals == 0) "$sign$int" else "$sign$int.$frac"
}

/** Two-decimal BPM, or a placeholder when no tempo. */
fun formatBpm(bpm: Double): String =
    if (bpm <= 0.0 || bpm.isNaN()) "---.--" else formatFixed(bpm, 2)

/** Signed pitch percent: "+" for positive, zero has no sign. */
fun formatPitch(percent: Float): String {
    val body = formatFixed(percent.toDouble(), 2)
    // Tiny values such as -0.001 format as zero and are shown unsigned.
    if (body == "0.00" || body == "-0.00") return "0.00%"
    return if (percent > 0f) "+$body%" else "$body%"
}

// MARK: - Sync

/** Two decks are in sync when both have a tempo and their BPMs agree within 0.05. */
fun syncLit(deck: DeckUi, other: DeckUi): Boolean =
    deck.bpm > 0.0 && other.bpm > 0.0 && abs(deck.bpm - other.bpm) < 0.05

// MARK: - Pads

/** The active loop is [beats] beats long at the track's base tempo (0.5 s per beat when there
 *  is no tempo), within 2%. */
private fun DeckUi.loopIsBeats(beats: Float): Boolean {
    if (!loopActive) return false
    // At 120 base BPM a beat is 0.5 s, so a 4-beat target is 2.0 s and the loop must be within
    // 0.04 s of it.
    val beatSec = if (baseBpm > 0.0) 60.0 / baseBpm else 0.5
    val target = beats * beatSec
    return abs((loopEndSec - loopStartSec) - target) < 0.02 * target
}

/** Which pads light up: CUES lights filled cue slots; AUTO lights the active loop length; MANUAL
 *  lights the third pad while a loop is running; SAMPLER lights nothing. */
fun padLit(deck: DeckUi, mode: PadMode, index: Int): Boolean = when (mode) {
    PadMode.CUES -> deck.hotCuesSec.getOrNull(index) != null
    PadMode.AUTO -> deck.loopIsBeats(AUTO_LOOP_BEATS[index])
    PadMode.MANUAL -> index == 2 && deck.loopActive
    PadMode.SAMPLER -> false
}

/** Pad caption for [mode]. In MANUAL the third pad is contextual — LOOP, or EXIT while a loop
 *  is running; CUES show their slot number; AUTO its beat length; SAMPLER "S<n>". */
fun padLabel(mode: PadMode, index: Int, deck: Int, loopActive: Boolean): String = when (mode) {
    PadMode.CUES -> (index + 1).toString()
    PadMode.AUTO -> formatFixed(AUTO_LOOP_BEATS[index].toDouble(), 0)
    PadMode.MANUAL -> when (index) {
        0 -> "IN"
        1 -> "OUT"
        2 -> if (loopActive) "EXIT" else "LOOP ${formatFixed(MANUAL_PAD3_LOOP_BEATS.toDouble(), 0)}"
        else -> "RELOOP"
    }
    // Numbers run on across decks: deck 1, pad 2 is "S7".
    PadMode.SAMPLER -> "S${deck * 4 + index + 1}"
}

fun padModeLabel(mode: PadMode): String = when (mode) {
    PadMode.CUES -> "CUES"
    PadMode.AUTO -> "AUTO"
    PadMode.MANUAL -> "MAN"
    PadMode.SAMPLER -> "SMP"
}

/** Cue is "here" when the deck is loaded, stopped, and the playhead is at the cue point. */
fun cueLit(deck: DeckUi): Boolean =
    deck.loaded && !deck.playing && abs(deck.positionSec - deck.cuePointSec) < 0.05
