package dj.mono.controller

/** The bits of a device that picking the controller looks at. */
data class MidiDeviceCandidate(
    val name: String,             // concatenated device identification strings
    val isUsb: Boolean,           // device type is USB
    val outputPorts: Int,         // controller → host (events)
    val inputPorts: Int           // host → controller (LEDs)
)
