/*
 * Listens for taps in a pointer input scope and passes each one to a FolderSelectTap built once
 * for the given index.
 */
package dj.mono.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import dj.mono.core.DjActions
import dj.mono.core.LibraryFocus

internal suspend fun PointerInputScope.folderTapGestures(index: Int, focusNow: State<LibraryFocus>, act: State<DjActions>) {
  // detectTapGestures suspends and keeps handling taps until the pointer input coroutine is
  // cancelled.
  detectTapGestures(onTap = FolderSelectTap(index, focusNow, act))
}
