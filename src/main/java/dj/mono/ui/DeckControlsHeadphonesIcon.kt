/*
 * Stateless function object forwarding the passed DrawScope and color to headphonesIcon.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object DeckControlsHeadphonesIcon : (DrawScope, Color) -> Unit {
	override fun invoke(scope: DrawScope, color: Color) {
		scope.headphonesIcon(color)
	}
}
