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
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

class SessionRulesTest {
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a ?: arrayOf()) } as T

    @Test fun sessionRefusesWithoutOutputWhileLoadingAndWhilePlaying() {
        var playing = false
        val engine = proxy<Engine> { name, a ->
            when (name) {
                "start" -> false
                "createTrack" -> 1L
                "snapshot" -> (a[0] as EngineSnapshot).decks[0].playing = playing
                else -> null
            }
        }
        val index = HashMap<String, TrackFacts>()
        val io = proxy<SessionIo> { name, _ ->
            when (name) {
                "getIndex" -> index
                "loadPrefs" -> Prefs()
                "scan" -> listOf(Track("u", "/", "a.wav", 1, 1))
                "decode" -> DecodeResult.Ok(100, 50, ShortArray(100))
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
        scope.cancel()
    }
}
