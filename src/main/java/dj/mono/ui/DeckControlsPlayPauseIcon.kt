/*
 * Singleton drawing lambda that forwards its DrawScope and color to playPauseIcon.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object DeckControlsPlayPauseIcon : Function2<DrawScope, Color, Unit> {
	override fun invoke(p1: DrawScope, p2: Color) {
		p1.playPauseIcon(p2)
	}
}
