/*
 * The hardware-style button: an outlined box with a label or a glyph. A press runs hwButtonGesture
 * (onPress on the first down, onRelease when the finger lifts, onHold once holdMillis pass, onTap
 * after a release that was no hold). Lit buttons are filled white with black content, a pressed
 * button is filled grey, and a disabled one draws dim and ignores touch.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HwButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    lit: Boolean = false,
    label: String? = null,
    labelSize: TextUnit = 11.sp,
    labelColor: Color = Mono.white,
    glyph: (DrawScope.(Color) -> Unit)? = null,
    glyphSize: Dp = 16.dp,
    contentDescription: String? = null,
    holdMillis: Long = 600L,
    onPress: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
    onHold: (() -> Unit)? = null,
) {
    val pressed = remember { mutableStateOf(false) }
    val down = rememberUpdatedState(onPress)
    val up = rememberUpdatedState(onRelease)
    val tap = rememberUpdatedState(onTap)
    val hold = rememberUpdatedState(onHold)
    val holdMs = rememberUpdatedState(holdMillis)
    val isPressed by pressed
    val fill = when {
        lit -> Mono.white
        isPressed -> Mono.line
        else -> Mono.black
    }
    // Lit content is black on the white fill; a disabled button draws its content and edge dim.
    val content = when {
        lit -> Mono.black
        !enabled -> Mono.line
        else -> labelColor
    }
    Box(
        modifier
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .background(fill)
            .border(Mono.Stroke, if (enabled) Mono.grey else Mono.line)
            .then(if (enabled) Modifier.pointerInput(Unit) {
                awaitEachGesture { hwButtonGesture(pressed, down, hold, holdMs, up, tap) }
            } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (glyph != null) {
            Canvas(Modifier.size(glyphSize)) { glyph(content) }
        } else if (label != null) {
            BasicText(label, style = Mono.label(labelSize, content, FontWeight.SemiBold))
        }
    }
}
