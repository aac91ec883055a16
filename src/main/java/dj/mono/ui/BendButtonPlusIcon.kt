/*
 * Function object that draws plusIcon on the given DrawScope in the given color.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object BendButtonPlusIcon : Function2<DrawScope, Color, Unit> {
	override fun invoke(p1: DrawScope, p2: Color) {
		p1.plusIcon(p2)
	}
}
