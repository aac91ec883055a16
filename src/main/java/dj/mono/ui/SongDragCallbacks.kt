package dj.mono.ui

import androidx.compose.ui.geometry.Offset

/** Коллбэки перетаскивания трека: начало, движение, конец и отмена. */
class SongDragCallbacks(
    val onStart: (Int, String, Offset) -> Unit,
    val onMove: (Offset) -> Unit,
    val onDrop: () -> Unit,
    val onCancel: () -> Unit,
)
