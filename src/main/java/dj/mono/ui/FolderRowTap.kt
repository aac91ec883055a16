/*
 * Handles a tap on a folder row: it calls focusFolders, selects the folder at the fixed index, and
 * toggles expansion only for rows that have children.
 */
package dj.mono.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import dj.mono.core.DjActions
import dj.mono.core.FolderRow
import dj.mono.core.LibraryFocus

internal class FolderRowTap(private val index: Int, private val row: FolderRow, private val focusNow: State<LibraryFocus>, private val act: State<DjActions>) : (Offset) -> Unit {
  override fun invoke(it: Offset) {
    focusFolders(focusNow, act)
    act.value.browseSelectFolder(index)
    // The row's hasChildren comes from the row given at construction, while the actions are read
    // from State on each tap.
    if (row.hasChildren) act.value.browseToggleExpand()
  }
}
