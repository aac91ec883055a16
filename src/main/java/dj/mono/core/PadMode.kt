package dj.mono.core

/** Modurile de pad-uri ale unui deck. */
enum class PadMode { CUES, AUTO, MANUAL, SAMPLER }
