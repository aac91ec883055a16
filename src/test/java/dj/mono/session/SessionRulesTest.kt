package dj.mono.session

import dj.mono.core.AudioMode
import dj.mono.core.Engine
import dj.mono.core.EngineSnapshot
import dj.mono.library.DecodeResult
import dj.mono.library.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

class SessionRulesTest {
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a ?: arrayOf()) } as T

    @Test fun sessionRefusesWithoutOutputWhileLoadingAndWhilePlaying() {
        var playing = false
        var loaded = false
        val engine = proxy<Engine> { name, a ->
            when (name) {
                "start" -> false
                "createTrack" -> 1L
                "loadTrack" -> { loaded = true; null }
                "snapshot" -> (a[0] as EngineSnapshot).decks[0].let { it.playing = playing; it.loaded = loaded }
                else -> null
            }
        }
        val index = HashMap<String, TrackFacts>()
        val io = proxy<SessionIo> { name, a ->
            when (name) {
                "getIndex" -> index
                "loadPrefs" -> Prefs()
                "scan" -> listOf(Track("u", "/", "a.wav", 1, 1), Track("v", "/", "b.wav", 1, 1))
                "decode" -> if (a[0] == "v") DecodeResult.Failed("Can't read file") else DecodeResult.Ok(100, 50, ShortArray(100))
                "outputDevices" -> emptyList<Any>()
                else -> null
            }
        }
        val queued = ArrayDeque<Runnable>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val session = DjSession(engine, io, scope, Executor { queued.add(it) }.asCoroutineDispatcher(), Dispatchers.Unconfined) { 0L }
        fun message(): String? { session.tick(); return session.state.value.status.message }

        session.onAudioDevicesChanged()
        assertEquals("No audio output", message())
        assertEquals(AudioMode.NONE, session.state.value.status.audioMode)
        session.setMusicFolder("tree")
        session.loadSelected(0)
        session.loadSelected(0)
        assertEquals("Still loading", message())
        while (queued.isNotEmpty()) queued.removeFirst().run()
        playing = true
        session.loadSelected(0)
        assertEquals("Deck is playing", message())
        session.unload(0)
        assertEquals("Deck is playing", message())
        // A failed load onto a loaded deck leaves the loaded song's title showing.
        playing = false
        session.browseSelectSong(1)
        session.loadSelected(0)
        while (queued.isNotEmpty()) queued.removeFirst().run()
        assertEquals("Can't read file", message())
        assertEquals("a", session.state.value.decks[0].title)
        scope.cancel()
    }

    @Test fun stopEndsTheTickLoopSoStartingAgainRunsOne() {
        val engine = proxy<Engine> { name, _ -> if (name == "start") false else null }
        val io = proxy<SessionIo> { name, _ ->
            when (name) {
                "getIndex" -> HashMap<String, TrackFacts>()
                "loadPrefs" -> Prefs()
                "outputDevices" -> emptyList<Any>()
                else -> null
            }
        }
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val session = DjSession(engine, io, scope, Dispatchers.Unconfined, Dispatchers.Unconfined) { 0L }
        session.start()
        session.stop()
        session.start()
        assertEquals(1, scope.coroutineContext.job.children.count { it.isActive })
        scope.cancel()
    }
}
