package dj.mono.ui

import androidx.compose.ui.geometry.Offset

/** Активное перетаскивание трека: название и точка под пальцем. */
private data class SongDrag(val title: String, val at: Offset)
