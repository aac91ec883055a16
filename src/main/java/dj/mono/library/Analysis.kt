package dj.mono.library

import dj.mono.core.Waveform

/**
 * Result of analyzing one track: tempo, the position of the first beat ([firstBeatSec]), the
 * duration, and the overview waveform.
 */
data class Analysis(
    val bpm: Double,
    val firstBeatSec: Double,
    val durationSec: Double,
    val waveform: Waveform,
)
