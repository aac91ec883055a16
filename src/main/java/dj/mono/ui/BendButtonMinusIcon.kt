/*
 * Function object that draws minusIcon on the given DrawScope in the given color.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object BendButtonMinusIcon : Function2<DrawScope, Color, Unit> {
	override fun invoke(p1: DrawScope, p2: Color) {
		p1.minusIcon(p2)
	}
}
