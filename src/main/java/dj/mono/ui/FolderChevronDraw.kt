/*
 * Draws a chevron on the given canvas in one color, passing chevronIcon the row's expanded flag.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import dj.mono.core.FolderRow

internal class FolderChevronDraw(private val color: Color, private val row: FolderRow) : (DrawScope) -> Unit {
  override fun invoke(canvas: DrawScope) {
    chevronIcon(canvas, color, row.expanded)
  }
}
