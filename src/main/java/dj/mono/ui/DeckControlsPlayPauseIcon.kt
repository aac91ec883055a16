/*
 * Singleton drawing lambda that forwards its DrawScope and color to playPauseIcon.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

private object DeckControlsPlayPauseIcon : (DrawScope, Color) -> Unit {
	override fun invoke(scope: DrawScope, color: Color) {
		scope.playPauseIcon(color)
	}
}
