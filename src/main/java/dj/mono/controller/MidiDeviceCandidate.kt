package dj.mono.controller

/** The bits of a device that picking the controller looks at. */
data class MidiDeviceCandidate(
    val name: String,             // concatenated device identification strings
    val isUsb: Boolean,           // device type is USB
    val outputPorts: Int,         // host → controller (LEDs)
    val inputPorts: Int           // controller → host (events)
)
