package dj.mono.ui

import androidx.compose.ui.geometry.Offset

/** Активное перетаскивание трека: название, точка под пальцем и дека под ним, если известна. */
internal data class SongDrag(val title: String, val at: Offset, val deck: Int?)
