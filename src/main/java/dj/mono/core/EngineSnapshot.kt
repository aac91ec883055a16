/*
 * Mutable engine state with two deck slots, which Engine.snapshot overwrites in place for the UI.
 */
package dj.mono.core

/**
 * Buffer reutilizat pentru snapshot-ul Engine→UI. UI-ul citește starea prin asta.
 */
class EngineSnapshot {
    val decks: Array<DeckSnapshot> = arrayOf(DeckSnapshot(), DeckSnapshot())
    var running = false
    var xruns = 0
}
