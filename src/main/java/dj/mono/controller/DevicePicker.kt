/*
 * Scans the candidates twice, first for a usable device named DJ2GO2 and then for any usable USB
 * device, so a name match wins even when a USB device comes before it in the list.
 */
package dj.mono.controller

/**
 * Choose the DJ2GO2 from whatever is plugged in. Pure and prompt-free:
 * identification is a deterministic match rather than a dialog.
 *
 * Returns the index of the controller candidate, or -1 if none is
 * recognized. A device with no output ports is skipped outright.
 */
fun pickControllerDevice(devices: List<MidiDeviceCandidate>): Int {
    fun Int.usable() = devices[this].outputPorts > 0
    // 1. A usable device whose name contains DJ2GO2.
    devices.indices
        .filter { it.usable() && devices[it].name.contains("DJ2GO2", ignoreCase = true) }
        .firstOrNull()?.let { return it }
    // 2. Fallback: the first usable device that enumerates as USB.
    devices.indices.firstOrNull { it.usable() && devices[it].isUsb }?.let { return it }
    // This is also the result for an empty list.
    return -1
}
