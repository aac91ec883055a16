/*
 * Keeps a fixed set of seventeen values and, when called as a two-argument function, hands them
 * unchanged to controlsLambda3 together with the Composer and Int it receives.
 */
package dj.mono.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class ExternalSyntheticLambda3(
    val modifier: Modifier,
    val enabled: Boolean,
    val selected: Boolean,
    val label: String,
    val color: Long,
    val content: Function2<Composer?, Int, Unit>,
    val thickness: Float,
    val trackColor: Long,
    val description: String,
    val thumbColor: Long,
    val onClick: Function0<Unit>,
    val onLongClick: Function0<Unit>,
    val onDoubleTap: Function0<Unit>,
    val onRelease: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments go in constructor order, then p1 and p2, so any change to controlsLambda3's
        // parameter list must be mirrored here.
        controlsLambda3(modifier, enabled, selected, label, color, content, thickness, trackColor, description, thumbColor, onClick, onLongClick, onDoubleTap, onRelease, changed, changed1, default, p1, p2)
    }
}
