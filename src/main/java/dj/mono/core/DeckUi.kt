package dj.mono.core

/** Per-deck view model. */
data class DeckUi(
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val durationSec: Double = 0.0,
    val positionSec: Double = 0.0,
    val playing: Boolean = false,
    val bpm: Double = 0.0,
    val baseBpm: Double = 0.0,
    val firstBeatSec: Double = 0.0,
    val pitchPercent: Float = 0f,
    val level: Float = 1f,
    val pfl: Boolean = false,
    val cuePointSec: Double = 0.0,
    /** One entry per hot cue slot; null marks an empty slot. */
    val hotCuesSec: List<Double?> = listOf(null, null, null, null),
    val loopActive: Boolean = false,
    val loopStartSec: Double = -1.0,
    val loopEndSec: Double = -1.0,
    val padMode: PadMode = PadMode.CUES,
    val waveform: Waveform? = null,
)
