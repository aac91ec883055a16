/*
 * Models a MIDI channel message and converts between messages and raw bytes. toBytes and toHex
 * serialize using dataLength to choose two or three bytes. parseMidi scans a byte range with
 * per-call state and emits a message each time a status and its data bytes are complete.
 */
package dj.mono.controller

/** Raw MIDI channel message. For 1-byte-data messages (program change)
 * data2 is ignored. */
data class MidiMessage(val status: Int, val data1: Int, val data2: Int) {
    /**
     * Each field is cut to its low 8 bits by toByte; e.g. status 0xC5 with data1 7 gives C5 07,
     * and data2 is dropped.
     */
    fun toBytes(): ByteArray = if (dataLength(status) == 1)
        byteArrayOf(status.toByte(), data1.toByte())
    else
        byteArrayOf(status.toByte(), data1.toByte(), data2.toByte())

    /** Uppercase hex bytes separated by spaces, e.g. B0 10 7F. */
    fun toHex(): String = toBytes().joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
}

/** Data bytes that follow a channel status byte. */
internal fun dataLength(status: Int): Int =
    when (status and 0xF0) { // channel-mask high nibbles only
        0xC0, 0xD0 -> 1      // program change, channel pressure
        else -> 2
    }

/**
 * Streaming MIDI input parsing: turns a received byte range into channel
 * messages.
 *
 * Handles running status and real-time interleaving, and ignores SysEx and
 * system common messages:
 *   - A RUNNING STATUS message carries no status byte of its own, so we must keep
 *     the last channel status (`status`). Dropping it mistakes the first data
 *     byte of every repeated message for a status byte and corrupts the stream.
 *   - A real-time status byte may arrive between a message's data bytes; it
 *     must neither reset the accumulating message nor be stored as `status`.
 *
 * The parser state is local to each call.
 */
fun parseMidi(bytes: ByteArray, offset: Int, count: Int): List<MidiMessage> {
    if (count <= 0) return emptyList()
    val start = offset.coerceAtLeast(0)
    // Summing as Long keeps a large offset plus count from wrapping, and the end is capped at the
    // array size.
    val end = (offset.toLong() + count.toLong()).coerceAtMost(bytes.size.toLong()).toInt()
    if (start >= end) return emptyList()
    val out = ArrayList<MidiMessage>(4)
    // A status of 0 means no channel status is active; d1 of -1 means no first data byte is
    // pending.
    var status = 0
    var d1 = -1
    var inSysex = false
    for (i in start until end) {
        val b = bytes[i].toInt() and 0xFF
        when {
            b >= 0xF8 -> {} // real-time: inline, ignore, and DO NOT touch state
            b == 0xF0 -> { inSysex = true; status = 0; d1 = -1 }
            b == 0xF7 -> { inSysex = false; status = 0; d1 = -1 }
            b >= 0xF1 -> { inSysex = false; status = 0; d1 = -1 } // ignored system common
            // A new channel status discards any half-built message. For example, 90 3C 7F 3C 00
            // yields two note messages, the second reusing 0x90 by running status, and 90 3C F8 7F
            // still yields one.
            b and 0x80 != 0 -> { inSysex = false; status = b; d1 = -1 } // channel status
            inSysex -> {} // SysEx data is ignored
            status == 0 -> {} // data before any status: drop
            // Here every data byte is a whole message, e.g. C0 05 06 gives program changes 5 and
            // 6.
            dataLength(status) == 1 -> out.add(MidiMessage(status, b, 0))
            d1 < 0 -> d1 = b
            else -> { out.add(MidiMessage(status, d1, b)); d1 = -1 }
        }
    }
    return out
}
