/*
 * Declares every control the UI can call, grouped into transport, mixer, pads, jog and browsing.
 * Each deck argument is an index into AppState.decks, where 0 is LEFT and 1 is RIGHT.
 */
package dj.mono.core

/** The actions the UI can trigger. */
interface DjActions {
    // --- Transport ---
    fun playPause(deck: Int)
    /**
     * The cue button is reported as two calls, one for down and one for up.
     */
    fun cueDown(deck: Int)
    fun cueUp(deck: Int)
    fun sync(deck: Int)
    fun bend(deck: Int, amount: Float)
    // --- Mixer ---
    fun setCrossfader(position: Float)
    fun setLevel(deck: Int, level: Float)
    fun setPitch(deck: Int, percent: Float)
    fun togglePfl(deck: Int)
    fun setMasterGain(gain: Float)
    fun setCueGain(gain: Float)
    // --- Performance pads ---
    fun pad(deck: Int, mode: PadMode, index: Int)
    fun setPadMode(deck: Int, mode: PadMode)
    /**
     * The index picks one of the four hot cue slots held per deck.
     */
    fun deleteHotCue(deck: Int, index: Int)
    // --- Jog ---
    fun jogTurn(deck: Int, ticks: Int)
    fun jogTouch(deck: Int, touched: Boolean)
    // --- Browse ---
    fun browseScroll(delta: Int)
    fun browseSelectFolder(index: Int)
    fun browseSelectSong(index: Int)
    fun browseToggleFocus()
    fun browseToggleExpand()
    fun loadSelected(deck: Int)
    fun unload(deck: Int)
}
