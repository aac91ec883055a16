package dj.mono.library

/** Title, artist and duration (if known) for one track version. */
data class Tags(val title: String, val artist: String, val durationSec: Double?)
