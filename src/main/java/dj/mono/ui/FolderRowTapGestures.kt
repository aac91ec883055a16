/*
 * Listens for taps in a pointer input scope and passes each one to a FolderRowTap, which can also
 * toggle the row's expansion.
 */
package dj.mono.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import dj.mono.core.DjActions
import dj.mono.core.FolderRow
import dj.mono.core.LibraryFocus

internal suspend fun PointerInputScope.folderRowTapGestures(
  index: Int, row: FolderRow, focusNow: State<LibraryFocus>, act: State<DjActions>,
) {
  // The row stays fixed for every tap this call handles, while focus and actions are read anew
  // through State.
  detectTapGestures(onTap = FolderRowTap(index, row, focusNow, act))
}
