/*
 * Picks the first usable USB output and the first other headset from a device list and builds
 * fallback output plans from them. The list always ends with a phone plan, so it is never empty.
 * The object also formats devices for display and reads the current outputs from AudioManager into
 * the OutDevice values that plans consumes.
 */
package dj.mono.engine

import android.content.Context
import android.media.AudioManager
import dj.mono.core.AudioMode
import dj.mono.core.OutDevice
import dj.mono.core.OutputPlan

/**
 * Turns the output device list into an ordered list of output plans to try,
 * best first.
 *
 * Priority (best first):
 *  1. a USB audio device offering 4 channels (or unknown) -> one 4-channel stream
 *  2. the USB device plus a headset -> two streams to two devices
 *  3. the USB device alone -> split cue
 *  4. without USB, a headset when split cue is wanted -> split cue
 *  5. the phone
 */
object AudioRouter {

    // Mirrors of AudioDeviceInfo type-id constants.
    const val TYPE_BUILTIN_SPEAKER = 2
    const val TYPE_WIRED_HEADSET = 3
    const val TYPE_WIRED_HEADPHONES = 4
    const val TYPE_USB_DEVICE = 11
    const val TYPE_USB_HEADSET = 22

    /**
     * Example: a USB_DEVICE id 5 reporting only [2] channels, a wired headset id 3 and splitCue
     * false give TWO_DEVICES(5, 3), then SPLIT_CUE(5), then PHONE. There is no four-channel plan
     * because that device neither reports 4 nor reports an empty list.
     */
    fun plans(devices: List<OutDevice>, splitCue: Boolean): List<OutputPlan> {
        val usb = devices.firstOrNull { d ->
            (d.type == TYPE_USB_DEVICE && (d.channelCounts.isEmpty() || 2 in d.channelCounts || 4 in d.channelCounts)) ||
                (d.type == TYPE_USB_HEADSET && 4 in d.channelCounts)
        }
        // The headset may not be the device already chosen as USB, so a four-channel USB headset
        // cannot also serve as the cue output. A USB headset without 4 channels can still be
        // picked here.
        val headset = devices.firstOrNull {
            (it.type == TYPE_WIRED_HEADSET || it.type == TYPE_WIRED_HEADPHONES || it.type == TYPE_USB_HEADSET) &&
                (usb == null || it.id != usb.id)
        }
        val out = mutableListOf<OutputPlan>()
        if (usb != null) {
            // Preference order: one four-channel stream, then a two-stream
            // pair with the headset, then split cue.
            if (usb.channelCounts.isEmpty() || 4 in usb.channelCounts)
                out += OutputPlan(AudioMode.FOUR_CHANNEL, usb.id, 4)
            headset?.let { out += OutputPlan(AudioMode.TWO_DEVICES, usb.id, 2, it.id, 2) }
            out += OutputPlan(AudioMode.SPLIT_CUE, usb.id, 2)
        } else if (splitCue && headset != null) {
            out += OutputPlan(AudioMode.SPLIT_CUE, headset.id, 2)
        }
        out += OutputPlan(AudioMode.PHONE, 0, 2)
        return out
    }

    fun describe(device: OutDevice): String {
        // An empty channel list means the device reported none and is shown as any, matching how
        // plans accepts it.
        val ch = if (device.channelCounts.isEmpty()) "any" else device.channelCounts.joinToString(",")
        return "${device.id} ${typeName(device.type)} ${device.name} [$ch]"
    }

    /**
     * Unknown codes fall back to the raw number, so 99 becomes type99.
     */
    fun typeName(type: Int): String = when (type) {
        1 -> "EARPIECE"
        TYPE_BUILTIN_SPEAKER -> "SPEAKER"
        TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
        TYPE_USB_DEVICE -> "USB_DEVICE"
        12 -> "USB_ACCESSORY"
        TYPE_USB_HEADSET -> "USB_HEADSET"
        7 -> "BLUETOOTH_SCO"
        8 -> "BLUETOOTH_A2DP"
        9 -> "HDMI"
        26 -> "BLE_HEADSET"
        27 -> "BLE_SPEAKER"
        else -> "type$type"
    }

    /**
     * Enumerate the output devices; an empty list if that fails.
     */
    fun outputDevices(context: Context): List<OutDevice> = runCatching {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A null product name or channel list becomes empty, and plans treats an empty channel
        // list as accepting any count.
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { info ->
            OutDevice(
                id = info.id,
                type = info.type,
                name = info.productName?.toString() ?: "",
                channelCounts = info.channelCounts ?: intArrayOf(),
            )
        }
    }.getOrDefault(emptyList())
}
