package dj.mono

import dj.mono.stubs.ShadowNativeEngine
import dj.mono.stubs.StubMidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    }

    @Test fun j5_loadShowsDecodedLengthAndBrokenFileIsRefused() {
        val app = started()
        app.load("Left", "Alpha Beat")
        app.waitFor("the load") { app.state.decks[0].loaded }
        assertEquals(12.0, app.state.decks[0].durationSec, 0.05)
        assertTrue(app.shows("Alpha Beat") && app.state.decks[0].waveform != null)
        app.tap("Music"); app.tap("broken"); app.tap("Right LOAD")
        app.waitFor("the refusal") { app.state.status.toString().contains("Can't read file") }
    }

    @Test fun j6_j8_playMovesAndHotCueJumpsBack() {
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
}
