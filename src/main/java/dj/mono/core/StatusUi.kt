package dj.mono.core

/** Status values shown by the UI. */
data class StatusUi(
    val controllerName: String? = null,
    val audioMode: AudioMode = AudioMode.NONE,
    val analysisQueue: Int = 0,
    val xruns: Int = 0,
    val splitCue: Boolean = false,
    val pitchInverted: Boolean = false,
    val midiLog: List<String> = emptyList(),
    val audioDevices: List<String> = emptyList(),
    val message: String? = null
)
