/*
 * Stateless function object forwarding the passed DrawScope and color to headphonesIcon.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object DeckControlsHeadphonesIcon : Function2<DrawScope, Color, Unit> {
	override fun invoke(p1: DrawScope, p2: Color) {
		p1.headphonesIcon(p2)
	}
}
