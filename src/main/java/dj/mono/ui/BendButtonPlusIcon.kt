/*
 * Function object that draws plusIcon on the given DrawScope in the given color.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object BendButtonPlusIcon : (DrawScope, Color) -> Unit {
	override fun invoke(scope: DrawScope, color: Color) {
		scope.plusIcon(color)
	}
}
