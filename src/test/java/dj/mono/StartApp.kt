package dj.mono

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        app.waitFor("the scan") { !app.state.library.scanning }; println(app.state.library); app.idle(500); println("BEFORE " + app.texts()); app.recreate(); app.idle(500); println("AFTER " + app.texts())
        app.waitFor("the scan") { app.shows("Alpha Beat") }
        app.print("after picking ${app.tree}")
    }
}
