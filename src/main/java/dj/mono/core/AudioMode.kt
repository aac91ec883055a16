package dj.mono.core

/** How audio output is routed. */
enum class AudioMode { FOUR_CHANNEL, TWO_DEVICES, SPLIT_CUE, PHONE, NONE }
