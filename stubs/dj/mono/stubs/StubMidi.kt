/*
 * Stands in for Android's MIDI service and a USB DJ controller, which Robolectric doesn't have.
 * install() puts a MidiManager into the app's context; the shadows below make its device list, device
 * callbacks, openDevice and the device's ports work in process. plug() adds one USB device named like
 * the controller (one port each way) and tells the registered callbacks; unplug() removes it.
 * fromController() hands bytes to whatever receiver the app connected to the device's output port;
 * the bytes the app sends to the device's input port are kept in sent. No USB, no timing.
 */
package dj.mono.stubs

import android.app.Application
import android.content.Context
import android.media.midi.IMidiManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileDescriptor
import java.util.concurrent.CopyOnWriteArrayList

object StubMidi {
    const val NAME = "DJ2GO2 Touch"

    internal val callbacks = CopyOnWriteArrayList<Pair<MidiManager.DeviceCallback, Handler?>>()
    internal val receivers = CopyOnWriteArrayList<MidiReceiver>()
    internal var device: MidiDeviceInfo? = null
    private var nextId = 1

    /** Every byte run the app sent to the controller, oldest first. */
    val sent: MutableList<ByteArray> = CopyOnWriteArrayList()

    /** Gives [app] a MIDI service with no device plugged in. */
    fun install(app: Application) {
        callbacks.clear(); receivers.clear(); sent.clear(); device = null
        val manager = ReflectionHelpers.callConstructor(MidiManager::class.java,
            ClassParameter.from(IMidiManager::class.java, null))
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.MIDI_SERVICE, manager)
    }

    fun plug() {
        val props = Bundle().apply {
            putString(MidiDeviceInfo.PROPERTY_NAME, NAME)
            putString(MidiDeviceInfo.PROPERTY_PRODUCT, NAME)
        }
        val info = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 1, 1, arrayOf("in"), arrayOf("out"),
            props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)
        device = info
        for ((cb, h) in callbacks) post(h) { cb.onDeviceAdded(info) }
    }

    fun unplug() {
        val info = device ?: return
        device = null
        for ((cb, h) in callbacks) post(h) { cb.onDeviceRemoved(info) }
    }

    /** The controller sends [bytes] (e.g. a button press) to the app. */
    fun fromController(vararg bytes: Int) {
        val b = ByteArray(bytes.size) { bytes[it].toByte() }
        for (r in receivers) r.send(b, 0, b.size)
    }

    internal fun post(h: Handler?, r: Runnable) { if (h != null) h.post(r) else r.run() }
}

@Implements(MidiManager::class)
class ShadowStubMidiManager {
    @Implementation
    fun registerDeviceCallback(callback: MidiManager.DeviceCallback, handler: Handler?) {
        StubMidi.callbacks.add(callback to handler)
    }

    @Implementation
    fun unregisterDeviceCallback(callback: MidiManager.DeviceCallback) {
        StubMidi.callbacks.removeAll { it.first === callback }
    }

    @Implementation
    fun getDevices(): Array<MidiDeviceInfo> = listOfNotNull(StubMidi.device).toTypedArray()

    @Implementation
    fun openDevice(info: MidiDeviceInfo, listener: MidiManager.OnDeviceOpenedListener, handler: Handler?) {
        val open = StubMidi.device?.takeIf { it.id == info.id }?.let {
            ReflectionHelpers.callConstructor(MidiDevice::class.java,
                ClassParameter.from(MidiDeviceInfo::class.java, it),
                ClassParameter.from(android.media.midi.IMidiDeviceServer::class.java, null),
                ClassParameter.from(IMidiManager::class.java, null),
                ClassParameter.from(android.os.IBinder::class.java, null),
                ClassParameter.from(android.os.IBinder::class.java, null))
        }
        StubMidi.post(handler) { listener.onDeviceOpened(open) }
    }
}

@Implements(MidiDevice::class)
class ShadowStubMidiDevice {
    @Implementation
    fun __constructor__(info: MidiDeviceInfo, server: android.media.midi.IMidiDeviceServer?,
                        manager: IMidiManager?, client: android.os.IBinder?, token: android.os.IBinder?) {}

    @Implementation
    fun openOutputPort(port: Int): MidiOutputPort = ReflectionHelpers.callConstructor(MidiOutputPort::class.java,
        ClassParameter.from(FileDescriptor::class.java, null), ClassParameter.from(Int::class.javaPrimitiveType, port))

    @Implementation
    fun openInputPort(port: Int): MidiInputPort = ReflectionHelpers.callConstructor(MidiInputPort::class.java,
        ClassParameter.from(FileDescriptor::class.java, null), ClassParameter.from(Int::class.javaPrimitiveType, port))

    @Implementation
    fun close() {}
}

@Implements(MidiOutputPort::class)
class ShadowStubMidiOutputPort {
    @Implementation
    fun __constructor__(server: android.media.midi.IMidiDeviceServer?, token: android.os.IBinder?, fd: FileDescriptor?, port: Int) {}

    @Implementation
    fun onConnect(receiver: MidiReceiver) { StubMidi.receivers.add(receiver) }

    @Implementation
    fun onDisconnect(receiver: MidiReceiver) { StubMidi.receivers.remove(receiver) }

    @Implementation
    fun close() {}
}

@Implements(MidiInputPort::class)
class ShadowStubMidiInputPort {
    @Implementation
    fun __constructor__(server: android.media.midi.IMidiDeviceServer?, token: android.os.IBinder?, fd: FileDescriptor?, port: Int) {}

    @Implementation
    fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        StubMidi.sent.add(msg.copyOfRange(offset, offset + count))
    }

    @Implementation
    fun close() {}
}
