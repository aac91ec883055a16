/*
 * Stores fourteen values and, when invoked with a Composer and an Int, passes them to
 * controlsLambda7 along with both call arguments.
 */
package dj.mono.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class ExternalSyntheticLambda7(
    val trackWidth: Float,
    val onValueChange: Function1<Float?, Unit>,
    val enabled: Boolean,
    val modifier: Modifier,
    val thumbSize: Float,
    val steps: Int,
    val reversed: Boolean,
    val valueFrom: Float,
    val valueTo: Float,
    val text: String,
    val onClick: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The order here must match controlsLambda7's parameters exactly, with the call's own two
        // arguments placed last.
        controlsLambda7(trackWidth, onValueChange, enabled, modifier, thumbSize, steps, reversed, valueFrom, valueTo, text, onClick, changed, changed1, default, p1, p2)
    }
}
