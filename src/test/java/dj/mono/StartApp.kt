package dj.mono

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import dj.mono.stubs.StubMidi
import org.robolectric.annotation.Config

/**
 * The README's start command (mvn test -Dtest=StartApp): launches MainActivity under Robolectric on a
 * folder of WAV files it makes, with the stand-in controller plugged in, and prints what the screen
 * shows at each step.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h420dp-land")
class StartApp {
    @get:Rule val tmp = TemporaryFolder()

    private fun AppHost.print(step: String) = println("== $step\n" + texts().joinToString(" | "))

    @Test fun run() {
        val app = AppHost(tmp.root).makeMusic().launch()
        app.print("first run")
        app.tap("CHOOSE MUSIC FOLDER")
        app.answerPicker()
        app.waitFor("the main screen") { app.state.library.rootSet }
        app.waitFor("the scan") { app.shows("House") }
        app.print("main screen after picking ${app.tree}")
        StubMidi.plug()
        app.waitFor("the controller") { app.shows(StubMidi.NAME.uppercase()) }
        app.tap("House")
        app.waitFor("the House songs") { app.shows("Alpha Beat") }
        app.tap("Alpha Beat")
        app.tap("Left LOAD")
        app.waitFor("the song on the left deck") { app.state.decks[0].loaded }
        app.tap("Left PLAY")
        app.idle(1500)
        val at = app.state.decks[0].positionSec
        app.idle(1000)
        app.print("left deck playing: position ${"%.2f".format(at)} s, then ${"%.2f".format(app.state.decks[0].positionSec)} s")
        app.tap("Left pad 1")
        app.print("hot cue 1 set: ${app.state.decks[0].hotCuesSec}")
        println("== controller bytes sent by the app (status request, LEDs): " +
            StubMidi.sent.joinToString(" / ") { b -> b.joinToString(" ") { "%02X".format(it) } })
        app.finish()
    }
}
