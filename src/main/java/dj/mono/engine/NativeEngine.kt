/*
 * Wraps one native engine instance, identified by a Long handle, behind the Engine interface. The
 * handle is created at construction only when the library loaded and nCreate succeeded; zero means
 * unavailable. Every call reads the handle once, skips the native call when it is zero and
 * otherwise forwards its arguments. release zeroes the handle before destroying it, so later calls
 * become no-ops; calls hold a read lock while they use the handle and release takes the write lock,
 * so no call runs on a destroyed engine. snapshot shares one buffer under a lock.
 */
package dj.mono.engine

import dj.mono.core.Engine
import dj.mono.core.EngineSnapshot
import dj.mono.core.OutputPlan
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * The JNI bridge to libmono.so. A missing native library is a recoverable
 * failure rather than a crash: the engine then reports unavailable and every
 * call does nothing.
 */
class NativeEngine : Engine {

    /**
     * Volatile so that the zero written by release is seen by calls on other threads.
     */
    @Volatile
    private var handle: Long = if (libraryLoaded) runCatching { nCreate() }.getOrDefault(0L) else 0L

    val isAvailable: Boolean get() = handle != 0L

    /** Read side held by every call that uses the handle, write side by release. */
    private val handleLock = ReentrantReadWriteLock()

    /**
     * Copies the field into a local so that the zero check and the native call use one value.
     */
    private inline fun withHandle(block: (Long) -> Unit) = handleLock.read {
        val h = handle
        if (h != 0L) block(h)
    }

    /**
     * Returns false without touching native code when the engine is unavailable or
     * SnapshotLayout.modeCode gives a negative code for the plan's mode. Otherwise the result is
     * what nStart reports.
     */
    override fun start(plan: OutputPlan): Boolean = handleLock.read {
        val h = handle
        if (h == 0L) return false
        val code = SnapshotLayout.modeCode(plan.mode)
        if (code < 0) return false
        return nStart(h, code, plan.masterDeviceId, plan.cueDeviceId)
    }
    override fun stop() = withHandle { nStop(it) }

    /**
     * Zero is returned when the engine is unavailable. Zero is also the track value that
     * writeTrack, loadTrack and loadSample ignore, so a failed create turns those later steps into
     * no-ops.
     */
    override fun createTrack(frames: Int, sampleRate: Int): Long = handleLock.read {
        val h = handle
        return if (h != 0L) nCreateTrack(h, frames, sampleRate) else 0L
    }

    /**
     * The parameter handle names the track; the engine handle is this.handle.
     */
    override fun writeTrack(handle: Long, frameOffset: Int, pcm: ShortArray, frames: Int): Unit = handleLock.read {
        val h = this.handle
        // The size check multiplies as Long. 1,500,000,000 frames would need 3,000,000,000
        // samples, which as an Int would overflow to a negative value and pass the check. 1000
        // frames need at least 2000 samples.
        if (h == 0L || handle == 0L || frames <= 0 || frameOffset < 0) return
        // Never claim more frames than the buffer holds (two samples per frame).
        if (frames.toLong() * 2 > pcm.size) return
        nWriteTrack(h, handle, frameOffset, pcm, frames)
    }

    override fun loadTrack(deck: Int, handle: Long, bpm: Double, firstBeatSec: Double) =
        withHandle { if (handle != 0L) nLoadTrack(it, deck, handle, bpm, firstBeatSec) }

    override fun unloadTrack(deck: Int) = withHandle { nUnloadTrack(it, deck) }

    override fun loadSample(slot: Int, handle: Long) =
        withHandle { if (handle != 0L) nLoadSample(it, slot, handle) }

    override fun triggerSample(slot: Int) = withHandle { nTriggerSample(it, slot) }

    /**
     * The transport, mixer, jog, hot-cue and loop methods below forward deck, slot and value
     * arguments unchanged and do no range checking of their own.
     */
    override fun playPause(deck: Int) = withHandle { nPlayPause(it, deck) }
    override fun cueDown(deck: Int) = withHandle { nCueDown(it, deck) }
    override fun cueUp(deck: Int) = withHandle { nCueUp(it, deck) }
    override fun sync(deck: Int) = withHandle { nSync(it, deck) }
    override fun setPitch(deck: Int, percent: Float) = withHandle { nSetPitch(it, deck, percent) }
    override fun setLevel(deck: Int, level: Float) = withHandle { nSetLevel(it, deck, level) }
    override fun setPfl(deck: Int, on: Boolean) = withHandle { nSetPfl(it, deck, on) }
    override fun setCrossfader(position: Float) = withHandle { nSetCrossfader(it, position) }
    override fun setMasterGain(gain: Float) = withHandle { nSetMasterGain(it, gain) }
    override fun setCueGain(gain: Float) = withHandle { nSetCueGain(it, gain) }

    override fun jogTouch(deck: Int, touched: Boolean) = withHandle { nJogTouch(it, deck, touched) }
    override fun jogTurn(deck: Int, ticks: Int) = withHandle { nJogTurn(it, deck, ticks) }
    override fun bend(deck: Int, amount: Float) = withHandle { nBend(it, deck, amount) }

    override fun hotCue(deck: Int, index: Int) = withHandle { nHotCue(it, deck, index) }
    override fun deleteHotCue(deck: Int, index: Int) = withHandle { nDeleteHotCue(it, deck, index) }

    override fun autoLoop(deck: Int, beats: Float) = withHandle { nAutoLoop(it, deck, beats) }
    override fun loopIn(deck: Int) = withHandle { nLoopIn(it, deck) }
    override fun loopOut(deck: Int) = withHandle { nLoopOut(it, deck) }
    override fun reloop(deck: Int) = withHandle { nReloop(it, deck) }

    // The snapshot buffer is reused across calls, so access to it is synchronized.
    private val snapshotBuffer = DoubleArray(SnapshotLayout.SIZE)

    /**
     * When the engine is unavailable, out is left as it was, so callers keep its previous values.
     * The lock spans both the native fill and the unpack, so two callers cannot overwrite the
     * buffer between those two steps.
     */
    override fun snapshot(out: EngineSnapshot): Unit = handleLock.read {
        val h = handle
        if (h == 0L) return
        synchronized(snapshotBuffer) {
            nSnapshot(h, snapshotBuffer)
            SnapshotLayout.unpack(snapshotBuffer, out)
        }
    }

    override fun collectGarbage() = withHandle { nCollectGarbage(it) }

    /** Native output description, or a fallback when the engine is unavailable. */
    fun outputInfo(): String = handleLock.read {
        val h = handle
        // A null from the native side becomes an empty string.
        return if (h == 0L) "audio engine unavailable" else nOutputInfo(h) ?: ""
    }

    /**
     * Zeroing the field before nDestroy makes later calls no-ops, and a second release finds zero
     * and does nothing. The write lock waits for calls in progress and keeps two releases apart.
     */
    fun release() = handleLock.write {
        val h = handle
        handle = 0L
        if (h != 0L) nDestroy(h)
    }

    // ---- JNI --------------------------------------------------------------
    // These resolve to libmono.so; keep their names and signatures in step
    // with the native side.

    private external fun nCreate(): Long
    /**
     * Each takes the engine handle first; the track ids are the values returned by nCreateTrack.
     */
    private external fun nDestroy(h: Long)
    private external fun nStart(h: Long, modeCode: Int, masterDeviceId: Int, cueDeviceId: Int): Boolean
    private external fun nStop(h: Long)
    private external fun nCreateTrack(h: Long, frames: Int, sampleRate: Int): Long
    private external fun nWriteTrack(h: Long, trackId: Long, frameOffset: Int, pcm: ShortArray, frames: Int): Boolean
    private external fun nLoadTrack(h: Long, deck: Int, trackId: Long, bpm: Double, firstBeatSec: Double)
    private external fun nUnloadTrack(h: Long, deck: Int)
    private external fun nLoadSample(h: Long, slot: Int, trackId: Long)
    private external fun nTriggerSample(h: Long, slot: Int)
    private external fun nPlayPause(h: Long, deck: Int)
    private external fun nCueDown(h: Long, deck: Int)
    private external fun nCueUp(h: Long, deck: Int)
    private external fun nSync(h: Long, deck: Int)
    private external fun nSetPitch(h: Long, deck: Int, percent: Float)
    private external fun nSetLevel(h: Long, deck: Int, value: Float)
    private external fun nSetPfl(h: Long, deck: Int, on: Boolean)
    private external fun nSetCrossfader(h: Long, position: Float)
    private external fun nSetMasterGain(h: Long, value: Float)
    private external fun nSetCueGain(h: Long, value: Float)
    private external fun nJogTouch(h: Long, deck: Int, held: Boolean)
    private external fun nJogTurn(h: Long, deck: Int, ticks: Int)
    private external fun nBend(h: Long, deck: Int, direction: Float)
    private external fun nHotCue(h: Long, deck: Int, index: Int)
    private external fun nDeleteHotCue(h: Long, deck: Int, index: Int)
    private external fun nAutoLoop(h: Long, deck: Int, beats: Float)
    private external fun nLoopIn(h: Long, deck: Int)
    private external fun nLoopOut(h: Long, deck: Int)
    private external fun nReloop(h: Long, deck: Int)
    private external fun nSnapshot(h: Long, out: DoubleArray)
    private external fun nCollectGarbage(h: Long)
    private external fun nOutputInfo(h: Long): String?

    private companion object {
        // Loaded once for the process. A failure is recorded here and surfaced
        // as an unavailable engine, not a crash.
        val libraryLoaded: Boolean = runCatching { System.loadLibrary("mono") }.isSuccess
    }
}
