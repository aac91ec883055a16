package dj.mono.core

/**
 * Rând de melodie; BPM-ul și durata pot lipsi (null).
 */
data class SongRow(
    val title: String,
    val artist: String,
    val bpm: Double?,
    val durationSec: Double?,
)
