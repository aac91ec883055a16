package dj.mono.core

/**
 * Configurarea de ieșire: modul audio, dispozitivul master și, opțional, dispozitivul CUE.
 */
data class OutputPlan(
    val mode: AudioMode,
    val masterDeviceId: Int,
    val masterChannels: Int,
    val cueDeviceId: Int = 0,
    val cueChannels: Int = 0,
)
