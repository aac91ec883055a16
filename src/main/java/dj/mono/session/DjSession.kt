/*
 * Runs a two-deck DJ session. Controller MIDI reaches the DjActions overrides through mapping, and
 * UI calls arrive through DjActions and SetupActions. Both are range-checked and clamped under
 * lock, then forwarded to the engine. A 33 ms loop in tick snapshots the engine, rebuilds
 * AppState, sends changed LED messages and restarts audio when the engine stops running. Track
 * loading, library scanning, sample loading and background tag and BPM analysis run on coroutine
 * dispatchers outside the lock and take it to publish results. libraryChanged bumps a counter so
 * tick rebuilds the library view only when something changed.
 */
package dj.mono.session

import dj.mono.controller.Dj2go2Mapping
import dj.mono.controller.MidiMessage
import dj.mono.controller.ledDiff
import dj.mono.controller.ledMessages
import dj.mono.core.AUTO_LOOP_BEATS
import dj.mono.core.AppState
import dj.mono.core.AudioMode
import dj.mono.core.DeckUi
import dj.mono.core.DjActions
import dj.mono.core.Engine
import dj.mono.core.EngineSnapshot
import dj.mono.core.LibraryFocus
import dj.mono.core.LibraryUi
import dj.mono.core.MANUAL_PAD3_LOOP_BEATS
import dj.mono.core.OutputPlan
import dj.mono.core.PITCH_RANGE_PERCENT
import dj.mono.core.PadMode
import dj.mono.core.SetupActions
import dj.mono.core.SongRow
import dj.mono.core.StatusUi
import dj.mono.core.Waveform
import dj.mono.engine.AudioRouter
import dj.mono.library.Analysis
import dj.mono.library.Analyzer
import dj.mono.library.Browser
import dj.mono.library.DecodeResult
import dj.mono.library.Tags
import dj.mono.library.Track
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The application's brain, with every system boundary behind a seam: audio behind
 * [Engine]/[AudioRouter], MIDI output behind [SessionIo.midiSend], and storage and
 * decoding behind [SessionIo]. Holds the single synchronized model, pushes a fresh
 * immutable [AppState] snapshot to the UI ~30x/s, turns MIDI gestures into engine
 * calls ([mapping] is a [DjActions]), and drives the LEDs from state diffs. The UI
 * talks back through [DjActions] and [SetupActions].
 */
class DjSession(
    private val engine: Engine,
    internal val io: SessionIo,
    private val scope: CoroutineScope,
    private val loadDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val analysisDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : DjActions, SetupActions {

    // Per-deck data not found in the engine snapshot: the loaded or loading track, its analysis,
    // PFL flag, channel level and the last pad mode used. It is indexed 0 and 1 through meta.
    private class DeckMeta {
        var track: Track? = null
        var analysis: Analysis? = null
        var loading: Boolean = false
        var pfl: Boolean = false
        var level: Float = 1f
        var padMode: PadMode = PadMode.CUES
    }

    // Monitor guarding the session's mutable state. Internal visibility lets other code in the
    // module synchronize on it too.
    internal val lock = Any()
    // Makes start a no-op until stop clears it again.
    private var started = false

    private val browser = Browser()
    // The mapping gets this session as its DjActions target, so mapped MIDI gestures call back
    // into the overrides below.
    val mapping: Dj2go2Mapping = Dj2go2Mapping(this)

    private val meta = arrayOf(DeckMeta(), DeckMeta())
    // Read once at construction. Later changes replace it with prefs.copy and persist it through
    // io.savePrefs.
    private var prefs: Prefs = io.loadPrefs()
    private var crossfader = 0f
    private var masterGain = 0.8f
    private var cueGain = 0.8f

    // Rolling text log of the most recent MIDI messages, capped at 50 in onMidi and shown in the
    // status UI.
    private val midiLog = ArrayDeque<String>()
    // LED value last sent per key pair. Resetting it to empty makes the next diff resend every
    // LED.
    private var lastLeds: Map<Pair<Int, Int>, Int> = emptyMap()

    // Reused buffer filled by engine.snapshot. Reads from it reflect the most recent snapshot
    // call, which may be from the last tick.
    private val snap = EngineSnapshot()
    private var audioMode = AudioMode.NONE
    private var currentPlan: OutputPlan? = null
    // Far in the past so the first audio restart is never throttled.
    private var lastRestartMs = Long.MIN_VALUE / 2
    // One flag per sample slot, set once loadSample succeeds for that slot and passed to the LED
    // builder.
    private val samplesLoaded = BooleanArray(8)

    // Status text shown until clock passes messageUntil. flash sets both fields.
    private var message: String? = null
    private var messageUntil = 0L
    private var scanning = false
    // libraryVersion counts changes. builtLibraryVersion records which version libraryUi reflects,
    // and starting it at -1 makes the first tick build it.
    private var libraryVersion = 0
    private var builtLibraryVersion = -1
    private var libraryUi = LibraryUi()
    private var analysisJob: Job? = null
    private var tickJob: Job? = null
    // Number of tracks still awaiting BPM analysis, shown in the status bar.
    internal var pendingAnalysis = 0
    private var controllerName: String? = null

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    init {
        // Copies the saved preference into the mapping before any MIDI can arrive.
        mapping.pitchInverted = prefs.pitchInverted
    }

    // Pushes the current mixer values to the engine and forces an audio start whatever plan is
    // current. It then rescans when a folder is set and launches the tick loop at 33 ms intervals
    // (about 30 per second) until stop or the scope cancels it.
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
            engine.setCrossfader(crossfader)
            engine.setMasterGain(masterGain)
            engine.setCueGain(cueGain)
        }
        // Called after releasing the lock; restartAudio takes it itself.
        restartAudio(force = true)
        if (prefs.treeUri != null) rescanLibrary()
        tickJob = scope.launch {
            while (isActive) {
                tick()
                delay(33)
            }
        }
    }

    // Clearing currentPlan means a later restartAudio(force = false) cannot match a stale plan and
    // skip the restart. The tick loop ends, so a later start runs one loop. Caches are saved after
    // the lock is released.
    fun stop() {
        tickJob?.cancel()
        synchronized(lock) {
            engine.stop()
            started = false
            currentPlan = null
            audioMode = AudioMode.NONE
        }
        io.saveCaches()
    }

    fun onAudioDevicesChanged() = restartAudio(force = false)

    fun onControllerConnection(name: String?) {
        synchronized(lock) {
            controllerName = name
            // An empty lastLeds makes the next tick treat every LED as changed, sending the full
            // LED state to the newly connected controller.
            lastLeds = emptyMap()
        }
        restartAudio(force = false)
    }

    fun onMidi(msg: MidiMessage) {
        synchronized(lock) {
            // Logs three two-digit hex bytes, for example status 0x90 with data 0x0B and 0x7F
            // becomes "90 0B 7F". The oldest entries are then dropped beyond 50.
            midiLog.addLast("%02X %02X %02X".format(msg.status, msg.data1, msg.data2))
            while (midiLog.size > 50) midiLog.removeFirst()
        }
        // Handled outside the lock with the current clock time in milliseconds. The DjActions
        // calls the mapping makes take the lock themselves.
        mapping.handle(msg, clock())
    }

    // Asks AudioRouter for candidate plans and starts the first one the engine accepts. Without
    // force it returns early when the top candidate equals the running plan, so device events that
    // leave the preferred route unchanged don't interrupt playback. If no plan starts, currentPlan
    // stays null, mode is NONE and a message is flashed.
    private fun restartAudio(force: Boolean) {
        synchronized(lock) {
            val plans = AudioRouter.plans(io.outputDevices(), prefs.splitCue)
            if (!force && plans.firstOrNull() == currentPlan && currentPlan != null) return
            engine.stop()
            currentPlan = null
            audioMode = AudioMode.NONE
            for (plan in plans) {
                if (engine.start(plan)) {
                    currentPlan = plan
                    audioMode = plan.mode
                    break
                }
            }
            if (currentPlan == null) flash("No audio output")
        }
    }

    // Snapshots the engine, expires the message and builds AppState under the lock, but sends MIDI
    // and restarts audio after releasing it. Restarts are throttled to one per 2000 ms while a
    // plan is set and the engine reports not running. For example, a restart at 10000 ms blocks
    // the next until a tick after 12000 ms.
    fun tick() {
        var leds: List<MidiMessage> = emptyList()
        var restart = false
        synchronized(lock) {
            engine.snapshot(snap)
            engine.collectGarbage()
            val now = clock()
            if (currentPlan != null && !snap.running && now - lastRestartMs > 2000L) {
                lastRestartMs = now
                restart = true
            }
            if (message != null && now > messageUntil) message = null

            val decks = (0..1).map { d -> buildDeck(d) }
            // Rebuilds the library view only when libraryVersion moved since the last build,
            // rather than every 33 ms.
            if (builtLibraryVersion != libraryVersion) {
                libraryUi = buildLibrary()
                builtLibraryVersion = libraryVersion
            }
            // Each device becomes a line such as "3 type2 Speaker ch=2" for id 3, type 2, name
            // Speaker and channel counts [2]. An empty channel list prints "any".
            val statusUi = StatusUi(controllerName, audioMode, pendingAnalysis, snap.xruns,
                prefs.splitCue, prefs.pitchInverted, midiLog.toList(),
                io.outputDevices().map { d ->
                    val ch = d.channelCounts.joinToString(",")
                    "${d.id} type${d.type} ${d.name} ch=" + ch.ifEmpty { "any" }
                }, message)

            val s = AppState(decks, crossfader, masterGain, cueGain, libraryUi, statusUi)
            _state.value = s

            // LED feedback: send only what changed since last tick.
            if (controllerName != null) {
                // Diffs the wanted LED map against the last one so only changed LEDs are sent.
                val want = ledMessages(s, mapping.inferredPadMode, samplesLoaded)
                leds = ledDiff(lastLeds, want)
                lastLeds = want
            }
        }
        // Send failures are swallowed. lastLeds already holds the wanted state, so a failed
        // message is not resent until that LED changes again.
        if (leds.isNotEmpty()) runCatching { io.midiSend(leds) }
        if (restart) restartAudio(force = true)
    }

    // Merges the engine snapshot with meta. Title and artist show while the deck is loaded or
    // loading, the waveform only when loaded, and missing analysis gives bpm 0.0. Negative hot
    // cues mean unset and become null, for example [-1.0, 12.5] gives [null, 12.5].
    private fun buildDeck(d: Int): DeckUi {
        val s = snap.decks[d]
        val m = meta[d]
        val tr = m.track
        return DeckUi(
            loaded = s.loaded, loading = m.loading,
            title = if (s.loaded || m.loading) tr?.title.orEmpty() else "",
            artist = if (s.loaded || m.loading) tr?.artist.orEmpty() else "",
            durationSec = s.durationSec, positionSec = s.positionSec, playing = s.playing,
            bpm = s.effectiveBpm, baseBpm = m.analysis?.bpm ?: 0.0,
            firstBeatSec = m.analysis?.firstBeatSec ?: 0.0,
            pitchPercent = s.pitchPercent, level = m.level, pfl = m.pfl,
            cuePointSec = s.cuePointSec,
            hotCuesSec = s.hotCuesSec.map { if (it < 0.0) null else it },
            loopActive = s.loopActive, loopStartSec = s.loopStartSec, loopEndSec = s.loopEndSec,
            padMode = m.padMode,
            waveform = if (s.loaded) m.analysis?.waveform else null,
        )
    }

    private fun buildLibrary() = LibraryUi(
        rootSet = prefs.treeUri != null, scanning = scanning,
        folders = browser.folderRows(),
        songs = browser.songRows().map { SongRow(it.title, it.artist, it.bpm, it.durationSec) },
        focus = browser.focus,
        selectedFolder = browser.selectedFolder,
        selectedSong = browser.selectedSong,
    )

    private fun flash(text: String) {
        message = text
        // The message stays visible for 3000 ms from now.
        messageUntil = clock() + 3000
    }

    internal fun libraryChanged() { libraryVersion++ }

    // ---------------- DjActions: transport/mixer ----------------

    private inline fun deckOk(deck: Int, block: () -> Unit) {
        // Deck indices other than 0 and 1 are ignored silently. Because the function is inline,
        // return@deckOk inside a block only ends that block.
        if (deck in 0..1) synchronized(lock) { block() }
    }

    override fun playPause(deck: Int) = deckOk(deck) { engine.playPause(deck) }
    override fun cueDown(deck: Int) = deckOk(deck) { engine.cueDown(deck) }
    override fun cueUp(deck: Int) = deckOk(deck) { engine.cueUp(deck) }
    override fun sync(deck: Int) = deckOk(deck) { engine.sync(deck) }
    override fun togglePfl(deck: Int) = deckOk(deck) {
        meta[deck].pfl = !meta[deck].pfl
        engine.setPfl(deck, meta[deck].pfl)
    }
    override fun setPitch(deck: Int, percent: Float) = deckOk(deck) {
        // Pitch is limited to plus or minus 8 percent.
        engine.setPitch(deck, percent.coerceIn(-PITCH_RANGE_PERCENT, PITCH_RANGE_PERCENT))
    }
    override fun setLevel(deck: Int, level: Float) = deckOk(deck) {
        // The clamped level is stored, so the UI shows the same value the engine received.
        meta[deck].level = level.coerceIn(0f, 1f)
        engine.setLevel(deck, meta[deck].level)
    }
    override fun setCrossfader(position: Float) = synchronized(lock) {
        // The crossfader runs from -1 to 1; master and cue gains below from 0 to 1.
        crossfader = position.coerceIn(-1f, 1f)
        engine.setCrossfader(crossfader)
    }
    override fun setMasterGain(gain: Float) = synchronized(lock) {
        masterGain = gain.coerceIn(0f, 1f)
        engine.setMasterGain(masterGain)
    }
    override fun setCueGain(gain: Float) = synchronized(lock) {
        cueGain = gain.coerceIn(0f, 1f)
        engine.setCueGain(cueGain)
    }
    override fun jogTouch(deck: Int, touched: Boolean) = deckOk(deck) { engine.jogTouch(deck, touched) }
    override fun jogTurn(deck: Int, ticks: Int) = deckOk(deck) { engine.jogTurn(deck, ticks) }
    override fun bend(deck: Int, amount: Float) = deckOk(deck) { engine.bend(deck, amount.coerceIn(-1f, 1f)) }

    override fun pad(deck: Int, mode: PadMode, index: Int) = deckOk(deck) {
        // Only pads 0 to 3 exist. The used mode is remembered per deck for the UI and LEDs.
        if (index !in 0..3) return@deckOk
        meta[deck].padMode = mode
        when (mode) {
            PadMode.CUES -> engine.hotCue(deck, index)
            // Sampler slots are shared across decks: deck 0 uses slots 0 to 3 and deck 1 uses 4 to
            // 7, for example deck 1 pad 2 is slot 6.
            PadMode.SAMPLER -> engine.triggerSample(deck * 4 + index)
            PadMode.AUTO -> engine.autoLoop(deck, AUTO_LOOP_BEATS[index])
            // Manual pads: 0 sets loop in, 1 sets loop out, 2 starts a fixed 4-beat auto loop and
            // 3 reloops.
            PadMode.MANUAL -> when (index) {
                0 -> engine.loopIn(deck)
                1 -> engine.loopOut(deck)
                2 -> engine.autoLoop(deck, MANUAL_PAD3_LOOP_BEATS)
                else -> engine.reloop(deck)
            }
        }
    }
    override fun deleteHotCue(deck: Int, index: Int) = deckOk(deck) {
        // The deck returns to CUES mode even when the index is out of range.
        meta[deck].padMode = PadMode.CUES
        if (index in 0..3) engine.deleteHotCue(deck, index)
    }
    override fun setPadMode(deck: Int, mode: PadMode) = deckOk(deck) { meta[deck].padMode = mode }

    // ---------------- DjActions: library / loading ----------------

    override fun loadSelected(deck: Int) {
        // Checks run against a fresh snapshot under the lock. A playing or still-loading deck is
        // refused with a message, and no selection does nothing. Marking loading and setting track
        // before decoding lets the UI show the title while loading; the previous track is handed
        // on for a failed load. Decoding then runs on loadDispatcher.
        if (deck !in 0..1) return
        var previous: Track? = null
        val tr: Track = synchronized(lock) {
            engine.snapshot(snap)
            if (snap.decks[deck].playing) { flash("Deck is playing"); return }
            if (meta[deck].loading) { flash("Still loading"); return }
            val t = browser.selectedTrack() ?: return
            meta[deck].loading = true
            previous = meta[deck].track
            meta[deck].track = t
            t
        }
        scope.launch(loadDispatcher) { loadTrackInto(deck, tr, previous) }
    }

    private fun loadTrackInto(deck: Int, track: Track, previous: Track?) {
        // Both thrown exceptions and non-Ok results take the failure path below.
        val decoded = runCatching { io.decode(track.uri) }.getOrElse { DecodeResult.Failed(DecodeResult.CANT_READ) }
        if (decoded !is DecodeResult.Ok) {
            synchronized(lock) {
                meta[deck].loading = false
                // Restores the previous track when the deck still has one loaded, otherwise clears
                // the half-loaded one.
                meta[deck].track = if (snap.decks[deck].loaded) previous else null
                flash((decoded as? DecodeResult.Failed)?.reason ?: DecodeResult.CANT_READ)
            }
            return
        }
        // If analysis throws, falls back to zero BPM and beat and an empty waveform. Duration
        // becomes frames over sample rate, for example 441000 frames at 44100 Hz is 10.0 s.
        val analysis = runCatching { analysisFor(track, decoded) }.getOrNull()
            ?: Analysis(0.0, 0.0, decoded.frames.toDouble() / decoded.sampleRate, Waveform(Analyzer.WAVEFORM_POINTS_PER_SECOND, ByteArray(0)))
        // Buffer creation and PCM copy happen outside the lock. A handle of 0 means the engine
        // could not allocate.
        val handle = engine.createTrack(decoded.frames, decoded.sampleRate)
        if (handle != 0L) engine.writeTrack(handle, 0, decoded.pcm, decoded.frames)
        synchronized(lock) {
            meta[deck].loading = false
            if (handle == 0L) {
                meta[deck].track = if (snap.decks[deck].loaded) previous else null
                flash("Out of memory"); return
            }
            engine.loadTrack(deck, handle, analysis.bpm, analysis.firstBeatSec)
            meta[deck].track = track
            meta[deck].analysis = analysis
            // A BPM of 0 is shown as unknown (null) in the song list.
            track.bpm = analysis.bpm.takeIf { it > 0 }
            track.durationSec = analysis.durationSec
            libraryChanged()
        }
    }

    // Returns the cached analysis for the cache key when present. Otherwise it analyzes, stores
    // the result and records compact facts in io.index, which scans use to fill BPM without
    // decoding.
    internal fun analysisFor(track: Track, pcm: DecodeResult.Ok): Analysis {
        io.cachedAnalysis(track.cacheKey)?.let { return it }
        val a = Analyzer.analyze(pcm.pcm, pcm.frames, pcm.sampleRate)
        io.storeAnalysis(track.cacheKey, a)
        io.index[track.cacheKey] = TrackFacts(a.bpm, a.firstBeatSec, a.durationSec)
        return a
    }

    override fun unload(deck: Int) = deckOk(deck) {
        // Uses the playing state from the last snapshot taken.
        if (snap.decks[deck].playing) { flash("Deck is playing"); return@deckOk }
        engine.unloadTrack(deck)
        meta[deck].track = null
        meta[deck].analysis = null
    }

    // Each browser change bumps libraryVersion so the next tick rebuilds LibraryUi.
    override fun browseScroll(delta: Int) = synchronized(lock) { browser.scroll(delta); libraryChanged() }
    override fun browseToggleFocus() = synchronized(lock) { browser.toggleFocus(); libraryChanged() }
    override fun browseToggleExpand() = synchronized(lock) { browser.toggleExpand(); libraryChanged() }
    override fun browseSelectFolder(index: Int) = synchronized(lock) {
        if (index !in browser.folderRows().indices) return@synchronized
        // Choosing a different folder resets the song selection to its first row. Reselecting the
        // current folder keeps it.
        if (browser.selectedFolder != index) { browser.selectedFolder = index; browser.selectedSong = 0 }
        browser.focus = LibraryFocus.FOLDERS
        libraryChanged()
    }
    override fun browseSelectSong(index: Int) = synchronized(lock) {
        if (index !in browser.songRows().indices) return@synchronized
        browser.selectedSong = index
        browser.focus = LibraryFocus.SONGS
        libraryChanged()
    }

    // ---------------- SetupActions: settings & library scan ----------------

    override fun setMusicFolder(treeUri: String) {
        synchronized(lock) {
            prefs = prefs.copy(treeUri = treeUri)
            io.savePrefs(prefs)
            libraryChanged()
        }
        // The scan starts after the lock is released; rescanLibrary takes it itself.
        rescanLibrary()
    }

    override fun rescanLibrary() {
        // The scanning flag turns a call during a scan into a no-op. With no folder set, the flag
        // is cleared right away.
        val root = synchronized(lock) {
            if (scanning) return
            scanning = true
            libraryChanged()
            prefs.treeUri
        }
        if (root == null) {
            synchronized(lock) { scanning = false }
            return
        }
        scope.launch(analysisDispatcher) {
            // A failed scan counts as an empty library. Cached tags and index facts are applied
            // without the lock because these tracks aren't yet visible to the browser.
            val tracks = runCatching { io.scan(root) }.getOrElse { emptyList() }
            for (t in tracks) {
                io.tags(t, false)?.let { applyTags(t, it) }
                io.index[t.cacheKey]?.let { facts ->
                    t.bpm = facts.bpm.takeIf { b -> b > 0 }
                    t.firstBeatSec = facts.firstBeatSec
                    if (facts.durationSec > 0) t.durationSec = facts.durationSec
                }
            }
            // Publishes the tracks and reads the sample list in one locked step.
            val samples = synchronized(lock) {
                browser.setTracks(tracks)
                scanning = false
                if (tracks.isEmpty()) flash("No songs found in that folder")
                libraryChanged()
                browser.samples()
            }
            loadSamples(samples)
            startBackgroundAnalysis(tracks)
        }
    }

    private fun loadSamples(samples: List<Track>) {
        // Takes at most 8 samples, each in its list position's slot. A sample that fails to decode
        // or allocate leaves its slot empty and does not shift later samples.
        samples.take(8).forEachIndexed { slot, t ->
            val r = runCatching { io.decode(t.uri) }.getOrNull() as? DecodeResult.Ok ?: return@forEachIndexed
            val h = engine.createTrack(r.frames, r.sampleRate)
            if (h != 0L) {
                engine.writeTrack(h, 0, r.pcm, r.frames)
                synchronized(lock) { engine.loadSample(slot, h); samplesLoaded[slot] = true }
            }
        }
    }

    internal fun applyTags(t: Track, tags: Tags) {
        t.title = tags.title
        t.artist = tags.artist
        // Title and artist always overwrite. Tag duration only fills a missing duration, so
        // analysed or indexed durations win.
        if (t.durationSec == null) tags.durationSec?.let { t.durationSec = it }
    }

    // Cancels any earlier job, then works in two passes. The first reads tags for tracks lacking
    // cached ones. The second decodes and analyses tracks with neither a BPM nor an index entry.
    // yield plus isActive between tracks lets a new scan cancel this one promptly.
    private fun startBackgroundAnalysis(tracks: List<Track>) {
        analysisJob?.cancel()
        val decode = tracks.filter { io.tags(it, false) == null }
        val analyze = tracks.filter { it.bpm == null && io.index[it.cacheKey] == null }
        synchronized(lock) { pendingAnalysis = analyze.size }
        analysisJob = scope.launch(analysisDispatcher) {
            decode.forEachIndexed { i, t ->
                yield()
                if (!isActive) return@launch
                runCatching { io.tags(t, true) }.getOrNull()?.let { tags ->
                    synchronized(lock) {
                        applyTags(t, tags)
                        // Refreshes the view every 25 tracks (i = 0, 25, 50...) to limit rebuilds,
                        // and the bump after the loop covers the rest.
                        if (i % 25 == 0) libraryChanged()
                    }
                }
            }
            synchronized(lock) { libraryChanged() }
            io.saveCaches()
            analyze.forEachIndexed { i, t ->
                yield()
                // Saves caches on cancellation so analyses finished so far are kept.
                if (!isActive) { io.saveCaches(); return@launch }
                val pcm = runCatching { io.decode(t.uri) }.getOrNull()
                if (pcm is DecodeResult.Ok) {
                    runCatching {
                        val a = analysisFor(t, pcm)
                        // Under the lock: the browser already holds t, and tick reads it there.
                        synchronized(lock) { t.bpm = a.bpm.takeIf { it > 0 }; t.durationSec = a.durationSec }
                    }
                } else {
                    // Broken file: record zeros so it isn't retried every scan.
                    io.index[t.cacheKey] = TrackFacts(0.0, 0.0, 0.0)
                }
                // Counts down the pending work, for example with 10 tracks it shows 6 after i = 3.
                synchronized(lock) { pendingAnalysis = analyze.size - i - 1; libraryChanged() }
                // Saves caches after every 20 analyses, at i = 19, 39 and so on.
                if (i % 20 == 19) io.saveCaches()
            }
            io.saveCaches()
        }
    }

    override fun setSplitCue(enabled: Boolean) {
        synchronized(lock) { prefs = prefs.copy(splitCue = enabled); io.savePrefs(prefs) }
        // Split cue changes output routing, so the audio restart is forced even if the plan looks
        // unchanged.
        restartAudio(force = true)
    }

    override fun setPitchInverted(inverted: Boolean) = synchronized(lock) {
        prefs = prefs.copy(pitchInverted = inverted)
        // Applied to the mapping at once so the next pitch gesture uses it, then persisted.
        mapping.pitchInverted = inverted
        io.savePrefs(prefs)
    }
}
