/*
 * The app's start. Creates the engine, the Android SessionIo, the session and the MIDI controller
 * manager, joins them, and shows FirstRunScreen until a music folder is set, then MonoScreen. The
 * session and MIDI run from onCreate to onDestroy; the folder picker hands the chosen tree to the
 * session with read permission kept.
 */
package dj.mono

import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import dj.mono.controller.MidiControllerManager
import dj.mono.engine.NativeEngine
import dj.mono.session.AndroidSessionIo
import dj.mono.session.DjSession
import dj.mono.ui.FirstRunScreen
import dj.mono.ui.MonoScreen

class MainActivity : ComponentActivity() {
    private lateinit var engine: NativeEngine
    private lateinit var midi: MidiControllerManager
    private lateinit var session: DjSession

    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            session.setMusicFolder(uri.toString())
        }
    }

    private val audioDevices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) = session.onAudioDevicesChanged()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) = session.onAudioDevicesChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = NativeEngine()
        midi = MidiControllerManager(this, { msg, _ -> session.onMidi(msg) }, { session.onControllerConnection(it) })
        session = DjSession(engine, AndroidSessionIo(this, midi), lifecycleScope)
        (getSystemService(AUDIO_SERVICE) as AudioManager).registerAudioDeviceCallback(audioDevices, null)
        session.start()
        midi.start()
        val choose = { pickFolder.launch(null) }
        setContent {
            val state by session.state.collectAsState()
            if (!state.library.rootSet) FirstRunScreen(onPickFolder = choose)
            else MonoScreen(state, session, session, onChangeFolder = choose)
        }
    }

    override fun onDestroy() {
        (getSystemService(AUDIO_SERVICE) as AudioManager).unregisterAudioDeviceCallback(audioDevices)
        midi.stop()
        session.stop()
        engine.release()
        super.onDestroy()
    }
}
