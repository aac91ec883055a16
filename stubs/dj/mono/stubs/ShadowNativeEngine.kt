/*
 * Stands in for libmono.so, the native audio engine behind dj.mono.engine.NativeEngine: a
 * Robolectric shadow of its private natives. It keeps the state the calls give (tracks, two decks
 * with transport, cue, hot cues, loops, pitch, jog and bend, mixer values, sampler slots, the
 * running output) and fills the 30-double snapshot in SnapshotLayout's order. No sound is made.
 * Play position moves with SystemClock.uptimeMillis() (Robolectric's clock) × speed.
 */
package dj.mono.stubs

import android.os.SystemClock
import dj.mono.core.SEC_PER_JOG_TICK
import dj.mono.engine.NativeEngine
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import kotlin.math.abs

@Implements(NativeEngine::class)
class ShadowNativeEngine {

    private class Track(val frames: Int, val sampleRate: Int) {
        var framesWritten = 0
        /** Set once a deck or sampler slot takes the track; only such tracks can become garbage. */
        var taken = false
        val durationSec get() = if (sampleRate > 0) frames.toDouble() / sampleRate else 0.0
    }

    class Deck {
        internal var trackId = 0L
        var loaded = false; internal set
        var playing = false; internal set
        var positionSec = 0.0; internal set
        var durationSec = 0.0; internal set
        var bpm = 0.0; internal set
        var firstBeatSec = 0.0; internal set
        var pitchPercent = 0f; internal set
        var cuePointSec = 0.0; internal set
        /** -1.0 marks an empty slot, as DeckSnapshot and DjSession read it. */
        val hotCuesSec = DoubleArray(4) { -1.0 }
        var loopActive = false; internal set
        var loopStartSec = -1.0; internal set
        var loopEndSec = -1.0; internal set
        var previewing = false; internal set
        var jogHeld = false; internal set
        var bend = 0f; internal set
        var level = 0f; internal set
        var pfl = false; internal set
        val effectiveBpm get() = bpm * (1 + pitchPercent / 100.0)
        internal val speed get() = 1 + pitchPercent / 100.0 + bend * BEND_SPEED
    }

    private val tracks = HashMap<Long, Track>()
    private var nextTrackId = 1L
    private var lastMs = SystemClock.uptimeMillis()

    val decks = arrayOf(Deck(), Deck())
    val sampleTracks = LongArray(8)
    var handle = 0L; private set
    var running = false; private set
    var modeCode = -1; private set
    var masterDeviceId = 0; private set
    var cueDeviceId = 0; private set
    var crossfader = 0f; private set
    var masterGain = 0f; private set
    var cueGain = 0f; private set
    var lastTriggeredSlot = -1; private set
    var triggerCount = 0; private set
    val trackCount: Int @Synchronized get() = tracks.size

    // ---- time ----------------------------------------------------------------------------------

    /** Moves every playing, unheld deck on by the clock time since the last call. */
    private fun advance() {
        val now = SystemClock.uptimeMillis()
        val dt = (now - lastMs) / 1000.0
        lastMs = now
        if (dt <= 0) return
        for (d in decks) {
            if (!d.loaded || !d.playing || d.jogHeld) continue
            d.positionSec += dt * d.speed
            wrapLoop(d)
            if (d.positionSec >= d.durationSec) {
                d.positionSec = d.durationSec
                d.playing = false
                d.previewing = false
            }
        }
    }

    private fun wrapLoop(d: Deck) {
        val len = d.loopEndSec - d.loopStartSec
        if (d.loopActive && len > 0 && d.positionSec >= d.loopEndSec)
            d.positionSec = d.loopStartSec + (d.positionSec - d.loopStartSec) % len
    }

    /** Runs [block] on deck [deck] after bringing time up to date; bad deck numbers do nothing. */
    private inline fun deck(h: Long, deck: Int, block: (Deck) -> Unit) = synchronized(this) {
        if (h != handle || deck !in 0..1) return
        advance()
        block(decks[deck])
    }

    private fun seek(d: Deck, sec: Double) {
        d.positionSec = sec.coerceIn(0.0, d.durationSec)
    }

    // ---- natives -------------------------------------------------------------------------------

    @Implementation
    @Synchronized
    fun nCreate(): Long {
        handle = nextHandle++
        latest = this
        return handle
    }

    @Implementation
    @Synchronized
    fun nDestroy(h: Long) {
        if (h != handle) return
        handle = 0L
        running = false
        tracks.clear()
    }

    @Implementation
    @Synchronized
    fun nStart(h: Long, modeCode: Int, masterDeviceId: Int, cueDeviceId: Int): Boolean {
        if (h != handle || modeCode !in 0..3) return false
        advance()
        this.modeCode = modeCode
        this.masterDeviceId = masterDeviceId
        this.cueDeviceId = cueDeviceId
        running = true
        return true
    }

    @Implementation
    @Synchronized
    fun nStop(h: Long) {
        if (h == handle) running = false
    }

    @Implementation
    @Synchronized
    fun nCreateTrack(h: Long, frames: Int, sampleRate: Int): Long {
        if (h != handle || frames <= 0 || sampleRate <= 0) return 0L
        val id = nextTrackId++
        tracks[id] = Track(frames, sampleRate)
        return id
    }

    @Implementation
    @Synchronized
    fun nWriteTrack(h: Long, trackId: Long, frameOffset: Int, pcm: ShortArray, frames: Int): Boolean {
        val t = tracks[trackId]
        if (h != handle || t == null || frameOffset < 0 || frames <= 0) return false
        if (frameOffset.toLong() + frames > t.frames || frames.toLong() * 2 > pcm.size) return false
        t.framesWritten = maxOf(t.framesWritten, frameOffset + frames)
        return true
    }

    @Implementation
    fun nLoadTrack(h: Long, deck: Int, trackId: Long, bpm: Double, firstBeatSec: Double) =
        deck(h, deck) { d ->
            val t = tracks[trackId] ?: return@deck
            t.taken = true
            d.trackId = trackId
            d.loaded = true
            d.playing = false
            d.previewing = false
            d.durationSec = t.durationSec
            d.positionSec = 0.0
            d.bpm = bpm
            d.firstBeatSec = firstBeatSec
            d.cuePointSec = 0.0
            d.hotCuesSec.fill(-1.0)
            clearLoop(d)
        }

    @Implementation
    fun nUnloadTrack(h: Long, deck: Int) = deck(h, deck) { d ->
        d.trackId = 0L
        d.loaded = false
        d.playing = false
        d.previewing = false
        d.positionSec = 0.0
        d.durationSec = 0.0
        d.bpm = 0.0
        d.cuePointSec = 0.0
        d.hotCuesSec.fill(-1.0)
        clearLoop(d)
    }

    private fun clearLoop(d: Deck) {
        d.loopActive = false
        d.loopStartSec = -1.0
        d.loopEndSec = -1.0
    }

    @Implementation
    @Synchronized
    fun nLoadSample(h: Long, slot: Int, trackId: Long) {
        val t = tracks[trackId]
        if (h == handle && slot in sampleTracks.indices && t != null) { t.taken = true; sampleTracks[slot] = trackId }
    }

    @Implementation
    @Synchronized
    fun nTriggerSample(h: Long, slot: Int) {
        if (h != handle || slot !in sampleTracks.indices || sampleTracks[slot] == 0L) return
        lastTriggeredSlot = slot
        triggerCount++
    }

    @Implementation
    fun nPlayPause(h: Long, deck: Int) = deck(h, deck) { d ->
        if (!d.loaded) return@deck
        // Play pressed during a cue preview keeps playing after the cue is let go.
        if (d.previewing) d.previewing = false else d.playing = !d.playing
    }

    @Implementation
    fun nCueDown(h: Long, deck: Int) = deck(h, deck) { d ->
        if (!d.loaded) return@deck
        when {
            d.playing -> { d.playing = false; seek(d, d.cuePointSec) }
            abs(d.positionSec - d.cuePointSec) > 1e-6 -> d.cuePointSec = d.positionSec
            else -> { d.previewing = true; d.playing = true }
        }
    }

    @Implementation
    fun nCueUp(h: Long, deck: Int) = deck(h, deck) { d ->
        if (!d.previewing) return@deck
        d.previewing = false
        d.playing = false
        seek(d, d.cuePointSec)
    }

    /** Sets this deck's pitch so its effective BPM equals the other deck's. */
    @Implementation
    fun nSync(h: Long, deck: Int) = deck(h, deck) { d ->
        val other = decks[1 - deck]
        if (d.loaded && other.loaded && d.bpm > 0 && other.bpm > 0)
            d.pitchPercent = ((other.effectiveBpm / d.bpm - 1) * 100).toFloat()
    }

    @Implementation
    fun nSetPitch(h: Long, deck: Int, percent: Float) = deck(h, deck) { it.pitchPercent = percent }

    @Implementation
    fun nSetLevel(h: Long, deck: Int, value: Float) = deck(h, deck) { it.level = value }

    @Implementation
    fun nSetPfl(h: Long, deck: Int, on: Boolean) = deck(h, deck) { it.pfl = on }

    @Implementation
    @Synchronized
    fun nSetCrossfader(h: Long, position: Float) { if (h == handle) crossfader = position }

    @Implementation
    @Synchronized
    fun nSetMasterGain(h: Long, value: Float) { if (h == handle) masterGain = value }

    @Implementation
    @Synchronized
    fun nSetCueGain(h: Long, value: Float) { if (h == handle) cueGain = value }

    /** A held jog holds the position still; turning it then moves it. */
    @Implementation
    fun nJogTouch(h: Long, deck: Int, held: Boolean) = deck(h, deck) { it.jogHeld = held }

    @Implementation
    fun nJogTurn(h: Long, deck: Int, ticks: Int) = deck(h, deck) { d ->
        if (d.loaded) seek(d, d.positionSec + ticks * SEC_PER_JOG_TICK)
    }

    @Implementation
    fun nBend(h: Long, deck: Int, direction: Float) =
        deck(h, deck) { it.bend = direction.coerceIn(-1f, 1f) }

    @Implementation
    fun nHotCue(h: Long, deck: Int, index: Int) = deck(h, deck) { d ->
        if (!d.loaded || index !in 0..3) return@deck
        if (d.hotCuesSec[index] < 0.0) d.hotCuesSec[index] = d.positionSec
        else seek(d, d.hotCuesSec[index])
    }

    @Implementation
    fun nDeleteHotCue(h: Long, deck: Int, index: Int) = deck(h, deck) { d ->
        if (index in 0..3) d.hotCuesSec[index] = -1.0
    }

    /** Any active loop is left; otherwise a loop of [beats] at the base BPM starts here. */
    @Implementation
    fun nAutoLoop(h: Long, deck: Int, beats: Float) = deck(h, deck) { d ->
        if (d.loopActive) { d.loopActive = false; return@deck }
        if (!d.loaded || d.bpm <= 0 || beats <= 0) return@deck
        d.loopStartSec = d.positionSec
        d.loopEndSec = minOf(d.positionSec + beats * 60.0 / d.bpm, d.durationSec)
        d.loopActive = d.loopEndSec > d.loopStartSec
    }

    @Implementation
    fun nLoopIn(h: Long, deck: Int) = deck(h, deck) { d ->
        if (!d.loaded) return@deck
        d.loopActive = false
        d.loopStartSec = d.positionSec
        d.loopEndSec = -1.0
    }

    @Implementation
    fun nLoopOut(h: Long, deck: Int) = deck(h, deck) { d ->
        if (!d.loaded || d.loopStartSec < 0 || d.positionSec <= d.loopStartSec) return@deck
        d.loopEndSec = d.positionSec
        d.loopActive = true
        seek(d, d.loopStartSec)
    }

    /** Leaves an active loop, or jumps back into the last one and makes it active. */
    @Implementation
    fun nReloop(h: Long, deck: Int) = deck(h, deck) { d ->
        if (d.loopActive) d.loopActive = false
        else if (d.loaded && d.loopStartSec >= 0 && d.loopEndSec > d.loopStartSec) {
            d.loopActive = true
            seek(d, d.loopStartSec)
        }
    }

    @Implementation
    @Synchronized
    fun nSnapshot(h: Long, out: DoubleArray) {
        if (h != handle || out.size < 30) return
        advance()
        for (i in 0..1) {
            val d = decks[i]
            val b = i * 14
            out[b] = if (d.loaded) 1.0 else 0.0
            out[b + 1] = if (d.playing) 1.0 else 0.0
            out[b + 2] = d.positionSec
            out[b + 3] = d.durationSec
            out[b + 4] = d.effectiveBpm
            out[b + 5] = d.pitchPercent.toDouble()
            out[b + 6] = d.cuePointSec
            for (k in 0..3) out[b + 7 + k] = d.hotCuesSec[k]
            out[b + 11] = if (d.loopActive) 1.0 else 0.0
            out[b + 12] = d.loopStartSec
            out[b + 13] = d.loopEndSec
        }
        out[28] = if (running) 1.0 else 0.0
        out[29] = 0.0
    }

    /**
     * Frees tracks that a deck or sampler slot took and none holds any more; a track still being
     * written for a load is kept.
     */
    @Implementation
    @Synchronized
    fun nCollectGarbage(h: Long) {
        if (h != handle) return
        val held = decks.map { it.trackId }.toSet() + sampleTracks.toSet()
        tracks.entries.removeAll { it.value.taken && it.key !in held }
    }

    @Implementation
    @Synchronized
    fun nOutputInfo(h: Long): String? {
        if (h != handle) return null
        if (!running) return "stopped"
        val mode = MODES.getOrElse(modeCode) { "?" }
        return "$mode (master device $masterDeviceId, cue device $cueDeviceId)"
    }

    companion object {
        /** Speed change at full bend (±1). */
        const val BEND_SPEED = 0.04
        private val MODES = arrayOf("four channel", "two devices", "split cue", "phone")
        private var nextHandle = 1L

        /** The engine most recently created under test, or null before any. */
        @JvmStatic
        @Volatile
        var latest: ShadowNativeEngine? = null
            private set

        @Resetter
        @JvmStatic
        fun reset() {
            latest = null
        }
    }
}
