/*
 * Declares the engine contract: start applies an OutputPlan and reports success as a Boolean, deck
 * commands take a deck index, and state is read back by filling a caller-owned EngineSnapshot.
 * Audio reaches the engine through Long handles that createTrack returns, writeTrack fills and
 * loadTrack or loadSample attaches.
 */
package dj.mono.core

/**
 * Abstracția logică a engine-ului audio: tot ce cere UI-ul (sau o automatizare)
 * motorului audio, independent de implementare.
 */
interface Engine {
    fun start(plan: OutputPlan): Boolean
    fun stop()

    fun playPause(deck: Int)
    fun cueDown(deck: Int)
    fun cueUp(deck: Int)
    fun sync(deck: Int)
    fun hotCue(deck: Int, index: Int)
    fun deleteHotCue(deck: Int, index: Int)
    fun loopIn(deck: Int)
    fun loopOut(deck: Int)
    fun reloop(deck: Int)
    fun autoLoop(deck: Int, beats: Float)
    fun setPitch(deck: Int, percent: Float)
    fun bend(deck: Int, amount: Float)
    fun jogTurn(deck: Int, ticks: Int)
    fun jogTouch(deck: Int, touched: Boolean)
    fun triggerSample(slot: Int)
    fun setCrossfader(position: Float)
    fun setLevel(deck: Int, level: Float)
    fun setPfl(deck: Int, on: Boolean)
    fun setCueGain(gain: Float)
    fun setMasterGain(gain: Float)
    fun snapshot(out: EngineSnapshot)

    // Încărcare piste și sample-uri prin handle-uri
    fun createTrack(frames: Int, sampleRate: Int): Long
    /**
     * The frame offset and count are given apart from the array, so a track can be filled in
     * several chunks.
     */
    fun writeTrack(handle: Long, frameOffset: Int, pcm: ShortArray, frames: Int)
    fun loadTrack(deck: Int, handle: Long, bpm: Double, firstBeatSec: Double)
    fun unloadTrack(deck: Int)
    fun loadSample(slot: Int, handle: Long)
    fun collectGarbage()
}
