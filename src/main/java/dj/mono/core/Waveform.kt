package dj.mono.core

/** Waveform peaks, [pointsPerSecond] values per second. */
class Waveform(val pointsPerSecond: Int, val peaks: ByteArray)
