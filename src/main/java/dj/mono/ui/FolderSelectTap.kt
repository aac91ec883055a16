/*
 * Handles a tap on a folder: it calls focusFolders with the focus and action states, then selects
 * the folder at the fixed index.
 */
package dj.mono.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import dj.mono.core.DjActions
import dj.mono.core.LibraryFocus

internal class FolderSelectTap(private val index: Int, private val focusNow: State<LibraryFocus>, private val act: State<DjActions>) : (Offset) -> Unit {
  override fun invoke(it: Offset) {
    focusFolders(focusNow, act)
    // The actions are read from State at tap time, so the latest DjActions is used.
    act.value.browseSelectFolder(index)
  }
}
