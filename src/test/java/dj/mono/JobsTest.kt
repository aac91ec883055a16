package dj.mono

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import dj.mono.core.AUTO_LOOP_BEATS
import dj.mono.core.AudioMode
import dj.mono.stubs.ShadowNativeEngine
import dj.mono.stubs.StubMidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config

/** One short test a job, through MainActivity as the app joins its parts, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h420dp-land")
class JobsTest {
    @get:Rule val tmp = TemporaryFolder()

    private var host: AppHost? = null

    @After fun finish() { host?.finish() }

    private fun started(): AppHost {
        val app = AppHost(tmp.root).makeMusic().launch().also { host = it }
        app.tap("CHOOSE MUSIC FOLDER")
        app.answerPicker()
        app.waitFor("the scan") { app.shows("House") }
        return app
    }

    private fun AppHost.load(deck: String, title: String) {
        tap("House"); waitFor("the House songs") { shows(title) }
        tap(title); tap("$deck LOAD")
    }

    @Test fun j1_j2_firstRunThenFolderKeptAcrossRecreate() {
        val app = started()
        assertTrue(app.shows("HOLD FOR SETUP"))
        app.recreate()
        app.waitFor("the main screen again") { app.shows("House") }
        assertEquals(app.tree.toString(), app.activity.getSharedPreferences("mono", 0).all.values.firstOrNull { it == app.tree.toString() })
    }

    @Test fun j3_j4_foldersSongsTagsAndBpm() {
        val app = started()
        app.tap("House")
        app.waitFor("tags and BPM") { app.state.library.songs.all { it.bpm != null } && app.shows("Alpha Beat") }
        assertTrue(app.shows("Mono Tester"))
        assertEquals(120.0, app.state.library.songs.first { it.title == "Alpha Beat" }.bpm!!, 1.0)
        // The first tap on House opened it; its name shows on the active row, and a tap on it
        // closes and reopens it.
        assertTrue(app.shows("Deep") && app.node("House").boundsInWindow.width > 0f)
        app.tap("House"); assertFalse(app.shows("Deep"))
        app.tap("House"); app.tap("Deep")
        app.waitFor("the sub-folder's song") { app.shows("Low Deep") }
    }

    @Test fun j5_loadShowsDecodedLengthBrokenFileIsRefusedAndDropLoads() {
        val app = started()
        app.load("Left", "Alpha Beat")
        app.waitFor("the load") { app.state.decks[0].loaded }
        assertEquals(12.0, app.state.decks[0].durationSec, 0.05)
        assertTrue(app.shows("Alpha Beat") && app.state.decks[0].waveform != null)
        app.tap("Music"); app.tap("broken"); app.tap("Right LOAD")
        app.waitFor("the refusal") { app.state.status.toString().contains("Can't read file") }
        app.tap("Music"); app.tap("House"); app.waitFor("the House songs") { app.shows("Bravo Loop") }
        app.drag(app.centreOf("Bravo Loop"), app.centreOf("Right waveform"), pressFirstMs = 700)
        app.waitFor("the dropped song on the right deck") { app.state.decks[1].loaded }
        assertEquals(10.0, app.state.decks[1].durationSec, 0.05)
    }

    @Test fun j6_j8_playMovesHotCueJumpsBackAndSyncMatchesTempo() {
        val app = started()
        app.load("Left", "Alpha Beat")
        app.waitFor("the load") { app.state.decks[0].loaded }
        app.tap("Left PLAY")
        app.idle(1000)
        app.tap("Left pad 1")
        val cue = app.state.decks[0].hotCuesSec[0]!!
        assertTrue(cue > 0.5)
        app.idle(1000)
        assertTrue(app.state.decks[0].positionSec > cue + 0.5)
        app.tap("Left pad 1")
        assertEquals(cue, app.state.decks[0].positionSec, 0.2)
        app.load("Right", "Bravo Loop")
        app.waitFor("the right deck's BPM") { app.state.decks[1].baseBpm > 0 }
        app.tap("Right SYNC")
        app.waitFor("the synced tempo") { Math.abs(app.state.decks[1].bpm - app.state.decks[0].bpm) < 0.5 }
        assertEquals(-4.8f, app.state.decks[1].pitchPercent, 0.3f)
    }

    @Test fun j10_controllerNameButtonsAndLeds() {
        val app = started()
        app.load("Left", "Alpha Beat")
        app.waitFor("the load") { app.state.decks[0].loaded }
        StubMidi.plug()
        app.waitFor("the controller") { app.shows(StubMidi.NAME.uppercase()) }
        StubMidi.sent.clear()
        StubMidi.fromController(0x90, 0x00, 0x7F)
        app.waitFor("the deck to play") { ShadowNativeEngine.latest!!.decks[0].playing }
        app.waitFor("an LED following the play state") { StubMidi.sent.isNotEmpty() }
        StubMidi.unplug()
        app.waitFor("the controller to go") { app.shows("NO CONTROLLER") }
    }

    @Test fun j7_fadersAndPflReachEngineAndScreen() {
        val app = started()
        val engine = ShadowNativeEngine.latest!!
        val x = app.node("crossfader").boundsInWindow
        app.drag(x.center, Offset(x.right - 2, x.center.y))
        assertTrue(app.state.crossfader > 0.5f)
        assertEquals(app.state.crossfader, engine.crossfader, 0.01f)
        val lvl = app.node("Left level").boundsInWindow
        app.drag(lvl.center, Offset(lvl.center.x, lvl.bottom - 2))
        assertTrue(app.state.decks[0].level < 0.5f)
        assertEquals(app.state.decks[0].level, engine.decks[0].level, 0.01f)
        app.tap("Left PFL")
        assertTrue(app.state.decks[0].pfl && engine.decks[0].pfl)
    }

    @Test fun j8_padsDeleteCueAutoAndManualLoopsAndSampler() {
        val app = started()
        app.load("Left", "Alpha Beat")
        app.waitFor("the load") { app.state.decks[0].loaded }
        val deck = ShadowNativeEngine.latest!!.decks[0]
        app.tap("Left pad 2")
        app.hold("Left pad 2", 900)
        assertNull(app.state.decks[0].hotCuesSec[1])
        app.tap("Left PLAY")
        app.tap("Left pads AUTO"); app.tap("Left pad 1")
        assertTrue(deck.loopActive)
        assertEquals(0.5 * AUTO_LOOP_BEATS[0], deck.loopEndSec - deck.loopStartSec, 0.01)
        app.tap("Left pads MAN"); app.tap("Left pad 4")
        assertFalse(deck.loopActive)
        app.tap("Left pad 1"); app.idle(700); app.tap("Left pad 2")
        assertTrue(deck.loopActive && deck.loopEndSec - deck.loopStartSec > 0.5)
        app.tap("Left pads SMP"); app.tap("Left pad 1")
        assertEquals(0, ShadowNativeEngine.latest!!.lastTriggeredSlot)
    }

    @Test fun j9_usbDeviceChangesThePlanAndRemovingItGoesBackToPhone() {
        val app = started()
        assertEquals(AudioMode.PHONE, app.state.status.audioMode)
        val audio = shadowOf(app.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        // The builder leaves the port's channel masks unset; a four-channel USB interface reports quad.
        val port = ReflectionHelpers.getField<Any>(usb, "mPort")
        ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_OUT_QUAD))
        ReflectionHelpers.setField(port, "mChannelIndexMasks", intArrayOf())
        audio.addOutputDevice(usb, true)
        app.waitFor("the USB plan") { app.state.status.audioMode == AudioMode.FOUR_CHANNEL }
        assertTrue(ShadowNativeEngine.latest!!.running)
        audio.removeOutputDevice(usb, true)
        app.waitFor("the phone plan") { app.state.status.audioMode == AudioMode.PHONE }
    }

    @Test fun j11_setupTogglesKeptAcrossRecreateAndClose() {
        val app = started()
        app.hold("HOLD FOR SETUP", 800)
        app.waitFor("the setup overlay") { app.shows("SETUP + DIAGNOSTICS") }
        app.tap("SPLIT CUE"); app.tap("INVERT PITCH FADER")
        assertTrue(app.state.status.splitCue && app.state.status.pitchInverted)
        app.tap("CLOSE")
        assertFalse(app.shows("SETUP + DIAGNOSTICS"))
        app.recreate()
        app.waitFor("the main screen again") { app.shows("House") }
        assertTrue(app.state.status.splitCue && app.state.status.pitchInverted)
    }
}
