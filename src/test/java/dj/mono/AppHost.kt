@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class, androidx.compose.ui.InternalComposeUiApi::class)

package dj.mono

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dj.mono.core.AppState
import dj.mono.session.DjSession
import dj.mono.stubs.StubMedia
import dj.mono.stubs.StubMidi
import dj.mono.stubs.WavFiles
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs MainActivity under Robolectric on a music folder of WAV files made in [dir], with the MIDI
 * stand-in installed, and reads and touches what its Compose screen shows.
 */
class AppHost(val dir: File) {
    val root = File(dir, "Music")
    lateinit var tree: Uri
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** House/ holds two click tracks with tags and Deep/ one more, Samples/ one sample; broken.wav is no audio data. */
    fun makeMusic(): AppHost {
        WavFiles.writeClicks(File(root, "House/Alpha.wav").also { it.parentFile.mkdirs() }, 120.0, 12.0,
            title = "Alpha Beat", artist = "Mono Tester")
        WavFiles.writeClicks(File(root, "House/Bravo.wav"), 126.0, 10.0, title = "Bravo Loop", artist = "Deck Two")
        WavFiles.writeClicks(File(root, "House/Deep/Low.wav").also { it.parentFile.mkdirs() }, 120.0, 2.0, title = "Low Deep")
        WavFiles.writeClicks(File(root, "Samples/Kick.wav").also { it.parentFile.mkdirs() }, 120.0, 1.0)
        File(root, "broken.wav").writeText("this is not audio")
        tree = StubMedia.installMusicFolder(root)
        return this
    }

    fun launch(): AppHost {
        StubMidi.install(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    /** Recreates the activity, as a rotation or process restart does. */
    fun recreate() { controller.recreate(); idle() }

    /** Answers the folder picker that the last tap opened with the music folder's tree. */
    fun answerPicker() {
        val started = shadowOf(activity).nextStartedActivityForResult
        check(started.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "no folder picker was opened" }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        idle()
    }

    val session: DjSession
        get() = MainActivity::class.java.getDeclaredField("session").apply { isAccessible = true }.get(activity) as DjSession
    val state: AppState get() = session.state.value

    /** Lets [ms] of app time pass, running the main looper and giving background work a moment. */
    fun idle(ms: Long = 20) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
        ShadowLooper.idleMainLooper()
        composeRoot()?.measureAndLayoutForTest()
    }

    /** Idles until [cond] holds; fails with [what] after ten seconds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            idle()
        }
    }

    private fun composeRoot(v: View = activity.window.decorView): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        composeRoot()?.semanticsOwner?.unmergedRootSemanticsNode?.let(::walk)
        return out
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text and description on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun node(label: String): SemanticsNode =
        nodes().firstOrNull { n -> n.words().any { it == label } } ?: error("nothing on screen says '$label': ${texts()}")

    private var downAt = 0L

    private fun touch(action: Int, at: Offset) {
        val view = composeRoot() as View
        val loc = IntArray(2).also { view.getLocationInWindow(it) }
        if (action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, at.x - loc[0], at.y - loc[1], 0)
        view.dispatchTouchEvent(e)
        e.recycle()
        idle()
    }

    fun press(label: String) = touch(MotionEvent.ACTION_DOWN, centreOf(label))
    fun release(label: String) = touch(MotionEvent.ACTION_UP, centreOf(label))
    fun tap(label: String) { val at = centreOf(label); touch(MotionEvent.ACTION_DOWN, at); touch(MotionEvent.ACTION_UP, at) }
    /** Lets [ms] pass in app time and in real time, which Compose's gesture timeouts count. */
    private fun pass(ms: Long) { idle(ms); Thread.sleep(ms); idle() }
    fun hold(label: String, ms: Long) { press(label); pass(ms); release(label) }

    /** Presses on [from], moves to [to] in steps, and lets go there. */
    fun drag(from: Offset, to: Offset, pressFirstMs: Long = 0) {
        touch(MotionEvent.ACTION_DOWN, from)
        if (pressFirstMs > 0) pass(pressFirstMs)
        for (i in 1..8) touch(MotionEvent.ACTION_MOVE, from + (to - from) * (i / 8f))
        touch(MotionEvent.ACTION_UP, to)
    }

    fun centreOf(label: String) = node(label).boundsInWindow.center

    fun finish() { controller.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idle() }
}
