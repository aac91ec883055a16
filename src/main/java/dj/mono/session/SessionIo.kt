/*
 * The storage, media and device side that DjSession works through: preferences, the library scan,
 * decoding, tags, the analysis caches, audio outputs and MIDI output. AndroidSessionIo is the
 * implementation the app runs on.
 */
package dj.mono.session

import dj.mono.controller.MidiMessage
import dj.mono.core.OutDevice
import dj.mono.library.Analysis
import dj.mono.library.DecodeResult
import dj.mono.library.Tags
import dj.mono.library.Track

/** Settings kept across restarts: the music folder tree URI, split cue and pitch inversion. */
data class Prefs(val treeUri: String? = null, val splitCue: Boolean = false, val pitchInverted: Boolean = false)

/** Compact per-track analysis facts, keyed by [Track.cacheKey], that fill BPM without decoding. */
data class TrackFacts(val bpm: Double, val firstBeatSec: Double, val durationSec: Double)

interface SessionIo {
    val index: MutableMap<String, TrackFacts>
    fun loadPrefs(): Prefs
    fun savePrefs(prefs: Prefs)
    /** Audio files under the folder tree, sub-folders included. */
    fun scan(treeUri: String): List<Track>
    /** 16-bit interleaved stereo PCM of the file. */
    fun decode(uri: String): DecodeResult
    /** Cached tags; with [read] true, missing ones are read from the file and cached. */
    fun tags(track: Track, read: Boolean): Tags?
    fun cachedAnalysis(key: String): Analysis?
    fun storeAnalysis(key: String, analysis: Analysis)
    fun saveCaches()
    fun outputDevices(): List<OutDevice>
    fun midiSend(messages: List<MidiMessage>)
}
