/*
 * Opens one MIDI controller at a time and moves bytes both ways. start creates a private handler
 * thread, registers for hot-plug events on it and queues the first connectBest. connectBest opens
 * the chosen device asynchronously. onOpened connects the device's output port 0 to the shared
 * receiver and keeps input port 0 for writes. Device removal tears everything down through
 * disconnectLocked and tries again. Fields are guarded by lock, while onConnection and the status
 * request run outside it.
 */
package dj.mono.controller

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

/**
 * Owns the MIDI device lifecycle and I/O for a single controller.
 *
 *   - Enumerates devices, opens the one chosen by [pickControllerDevice] and
 *     reports connection state via [onConnection] (display name on connect,
 *     null on disconnect).
 *   - No reconnect/backoff: the OS device-callback is the entire reconnect
 *     mechanism.
 *   - Receives via the single, permanent [MidiReceiver]; the receiver reference
 *     is kept across disconnect/reconnect, never recreated per device.
 *   - Parses incoming bytes (running status, SysEx-aware, real-time
 *     interleaving) into [MidiMessage]s and forwards each to [onMessage]
 *     along with a `SystemClock.uptimeMillis()` receive timestamp, on the
 *     receiving port's own thread (never the main thread — [onMessage] must
 *     not touch the UI directly).
 *   - Sends messages via [send] (batched into <=32-message packets), and the
 *     status-request SysEx via [sendSysex].
 *
 * Single-controller scope: owns one device at a time.
 *
 * All mutable state is guarded by [lock].
 *
 * Lifecycle: [start] registers the enumeration/hot-plug callback and runs the
 * initial enumeration; [stop] unregisters and releases all MIDI resources and
 * the handler thread.
 */
class MidiControllerManager(
    context: Context,
    private val onMessage: (MidiMessage, timestampMs: Long) -> Unit,
    private val onConnection: (deviceName: String?) -> Unit
) {
    /**
     * Null when the system has no MIDI service; start then only reports null, and later calls find
     * no manager or port and do nothing.
     */
    private val midi = context.applicationContext.getSystemService(Context.MIDI_SERVICE) as? MidiManager
    private val lock = Any()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var device: MidiDevice? = null
    private var deviceInfo: MidiDeviceInfo? = null
    private var outputPort: MidiOutputPort? = null
    private var inputPort: MidiInputPort? = null
    /**
     * True between an openDevice request and its onOpened callback, so a hot-plug event arriving
     * meanwhile does not start a second open.
     */
    private var opening = false

    fun start() {
        val m = midi
        if (m == null) {
            notifyConnection(null)
            return
        }

        val h = synchronized(lock) {
            // A handler that is already present means start ran without a stop; this return leaves
            // the whole start call, so the callback is not registered twice.
            if (handler != null) return
            thread = HandlerThread("mono-midi").also { it.start() }
            Handler(thread!!.looper).also { handler = it }
        }

        // Device events are delivered on the same handler thread as the open results, so
        // connectBest and onOpened run one after another there.
        try { m.registerDeviceCallback(deviceCallback, h) }
        catch (e: Exception) { Log.w(TAG, "registerDeviceCallback failed", e) }
        h.post { connectBest() }
    }

    fun stop() {
        try { midi?.unregisterDeviceCallback(deviceCallback) }
        catch (e: Exception) { Log.w(TAG, "unregisterDeviceCallback failed", e) }

        val notifyDisconnect = synchronized(lock) {
            // The early return leaves stop itself, so a second stop neither closes ports again nor
            // repeats the null notification.
            val t = thread ?: return // stop() already ran (or start() never did)
            thread = null
            handler = null
            // Clearing opening and handler makes a still-pending onOpened close the device it
            // receives instead of adopting it.
            opening = false
            val wasConnected = deviceInfo != null
            disconnectLocked()
            t.quitSafely()
            wasConnected
        }
        // Only a stop that actually dropped a connected device reports null, and it does so after
        // releasing lock.
        if (notifyDisconnect) notifyConnection(null)
    }

    /** Send MIDI channel messages, batched into packets of at most
     * [MESSAGES_PER_PACKET] messages. */
    fun send(msgs: List<MidiMessage>) {
        if (msgs.isEmpty()) return
        for (chunk in msgs.chunked(MESSAGES_PER_PACKET)) {
            // Three bytes is the longest channel message, so 32 messages fit in 96 bytes; n counts
            // what was really written, which is less when program change or channel pressure
            // messages contribute two bytes.
            val buf = ByteArray(chunk.size * 3)
            var n = 0
            for (msg in chunk) for (b in msg.toBytes()) buf[n++] = b
            write(buf, n)
        }
    }

    /** One SysEx message (or any pre-framed byte run) written directly. */
    fun sendSysex(bytes: ByteArray) = write(bytes, bytes.size)

    private fun write(bytes: ByteArray, count: Int) {
        synchronized(lock) {
            // Without an input port (disconnected, or the device has none) the bytes are dropped;
            // holding lock keeps the port from being closed mid-send.
            val port = inputPort ?: return
            try { port.send(bytes, 0, count) }
            catch (e: Exception) { Log.w(TAG, "MIDI send failed", e) }
        }
    }

    // --- device selection ---

    private fun connectBest() {
        val m = midi ?: return
        synchronized(lock) {
            val h = handler ?: return
            // Skips when a device is already open or an open is pending, so repeated added-device
            // callbacks keep the current device.
            if (device != null || opening) return
            try {
                val infos = m.devices.toList()
                val index = pickControllerDevice(infos.map { it.toCandidate() })
                // A negative index means no acceptable candidate; infos and the candidate list
                // share indices because both are mapped from the same list.
                if (index < 0) return

                val info = infos[index]
                opening = true
                // The result arrives later on h and opening stays true until then; if openDevice
                // throws, the catch clears it so a later event can retry.
                m.openDevice(info, { dev -> onOpened(info, dev) }, h)
            } catch (e: Exception) {
                opening = false
                Log.w(TAG, "openDevice failed", e)
            }
        }
    }

    private fun onOpened(info: MidiDeviceInfo, dev: MidiDevice?) {
        val name: String
        synchronized(lock) {
            opening = false
            if (dev == null) return
            // Either stop ran in the meantime (handler is null) or a device is already held; the
            // late device is closed so it is not left open.
            if (handler == null || device != null) { closeQuietly(dev); return }
            try {
                // Receive first; the input port used for sending is optional.
                val out = dev.openOutputPort(0)
                if (out == null) { closeQuietly(dev); return }
                out.connect(receiver)

                device = dev
                deviceInfo = info
                outputPort = out

                // Opening the input port last means a failure here still reaches the catch, which
                // undoes the fields already set via disconnectLocked.
                inputPort = if (info.inputPortCount > 0) dev.openInputPort(0) else null
            } catch (e: Exception) {
                Log.w(TAG, "opening ports failed", e)
                disconnectLocked()
                closeQuietly(dev)
                return
            }
            name = displayName(info)
        }

        // Runs after lock is released; write locks again and drops the request when no input port
        // was opened, and the connect notification follows it.
        sendSysex(STATUS_REQUEST_SYSEX)
        notifyConnection(name)
    }

    /** Caller must hold [lock]. */
    private fun disconnectLocked() {
        // The receiver is detached before the port closes. Each step swallows its own failure so
        // the remaining closes and the field resets still run.
        try { outputPort?.disconnect(receiver) } catch (_: Exception) {}
        closeQuietly(outputPort)
        closeQuietly(inputPort)
        closeQuietly(device)
        outputPort = null; inputPort = null; device = null; deviceInfo = null
    }

    /** Calls [onConnection], logging instead of propagating its failures. */
    private fun notifyConnection(name: String?) {
        try { onConnection(name) }
        catch (e: Exception) { Log.w(TAG, "connection handler failed", e) }
    }

    // --- MidiDeviceInfo helpers ---

    private fun closeQuietly(c: AutoCloseable?) {
        try { c?.close() } catch (_: Exception) {}
    }

    private fun MidiDeviceInfo.prop(key: String): String? =
        properties.getString(key)?.takeIf { it.isNotBlank() }

    private fun displayName(info: MidiDeviceInfo): String =
        info.prop(MidiDeviceInfo.PROPERTY_NAME)
            ?: info.prop(MidiDeviceInfo.PROPERTY_PRODUCT)
            ?: "MIDI device"

    /**
     * The name joins whichever of name, product and manufacturer are present with single spaces,
     * e.g. name "X" plus manufacturer "Y" with no product gives "X Y"; none present gives an empty
     * string.
     */
    private fun MidiDeviceInfo.toCandidate() = MidiDeviceCandidate(
        name = listOfNotNull(
            prop(MidiDeviceInfo.PROPERTY_NAME),
            prop(MidiDeviceInfo.PROPERTY_PRODUCT),
            prop(MidiDeviceInfo.PROPERTY_MANUFACTURER)
        ).joinToString(" "),
        isUsb = type == MidiDeviceInfo.TYPE_USB,
        outputPorts = outputPortCount,   // controller → host (events)
        inputPorts = inputPortCount      // host → controller (LEDs)
    )

    // --- callbacks (inert until start() registers them) ---

    /** The one, permanent receiver. Parses incoming bytes into messages via
     * the shared [parseMidi] codec. */
    private val receiver = object : MidiReceiver() {
        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // Every message parsed from one onSend gets the same receive time, taken from the
            // uptime clock rather than the timestamp argument.
            val now = SystemClock.uptimeMillis()
            for (m in parseMidi(msg, offset, count)) {
                try {
                    onMessage(m, now)
                } catch (e: Exception) {
                    // A failing handler must not stop the remaining messages.
                    Log.w(TAG, "MIDI handler failed on ${m.toHex()}", e)
                }
            }
        }
    }

    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(info: MidiDeviceInfo) { connectBest() }
        override fun onDeviceRemoved(info: MidiDeviceInfo) {
            val wasConnected = synchronized(lock) {
                // Matching by id means removing any other device leaves the current connection
                // alone.
                if (deviceInfo != null && info.id == deviceInfo!!.id) {
                    disconnectLocked()
                    true
                } else false
            }
            if (wasConnected) {
                notifyConnection(null)
                // Runs after the null notification, and the replacement opens asynchronously, so
                // listeners see the disconnect before any new device name.
                connectBest() // fall back to whatever is still present
            }
        }
    }

    companion object {
        private const val TAG = "MonoMidi"
        private const val MESSAGES_PER_PACKET = 32

        /** The "status request" SysEx sent once a device has been opened. */
        val STATUS_REQUEST_SYSEX = byteArrayOf(
            0xF0.toByte(), 0x00, 0x01, 0x3F, 0x3C, 0x48, 0xF7.toByte()
        )
    }
}
