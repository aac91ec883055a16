package dj.mono.core

/**
 * The complete UI model.
 */
data class AppState(
    val decks: List<DeckUi> = listOf(DeckUi(), DeckUi()),    // index = deck (0 left, 1 right)
    val crossfader: Float = 0f,
    val masterGain: Float = 0.8f,
    val cueGain: Float = 0.8f,
    val library: LibraryUi = LibraryUi(),
    val status: StatusUi = StatusUi(),
)
