/*
 * Small shared pieces of the screens: Caption (a small grey label), Hatch (a diagonal-line fill),
 * awaitAllUp for the gestures, focusFolders for the folder-row taps, and the placeholder icons,
 * one solid shape each in the colour passed.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dj.mono.core.DjActions
import dj.mono.core.LibraryFocus

@Composable
fun Caption(text: String, modifier: Modifier = Modifier, color: Color = Mono.grey, size: TextUnit = 9.sp) {
    BasicText(text, modifier, style = Mono.label(size, color))
}

@Composable
fun Hatch(modifier: Modifier, color: Color) {
    Canvas(modifier.clipToBounds()) {
        val step = 6.dp.toPx()
        var x = -size.height
        while (x < size.width) {
            drawLine(color, Offset(x, size.height), Offset(x + size.height, 0f), Mono.hair.toPx())
            x += step
        }
    }
}

/** Waits until no pointer is pressed, consuming what it sees. */
internal suspend fun AwaitPointerEventScope.awaitAllUp() {
    do {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}

/** Moves library focus to the folder list unless it already has it. */
internal fun focusFolders(focusNow: State<LibraryFocus>, act: State<DjActions>) {
    if (focusNow.value != LibraryFocus.FOLDERS) act.value.browseToggleFocus()
}

private fun DrawScope.shape(color: Color, vararg xy: Float) {
    val path = Path()
    path.moveTo(xy[0] * size.width, xy[1] * size.height)
    for (i in 2 until xy.size step 2) path.lineTo(xy[i] * size.width, xy[i + 1] * size.height)
    path.close()
    drawPath(path, color)
}

/** Headphones: a solid dome. */
fun DrawScope.headphonesIcon(color: Color) =
    drawArc(color, 180f, 180f, true, Offset.Zero, Size(size.width, size.height * 2))

fun DrawScope.minusIcon(color: Color) =
    drawRect(color, Offset(0f, size.height * 0.4f), Size(size.width, size.height * 0.2f))

fun DrawScope.plusIcon(color: Color) = shape(
    color, 0.4f, 0f, 0.6f, 0f, 0.6f, 0.4f, 1f, 0.4f, 1f, 0.6f, 0.6f, 0.6f,
    0.6f, 1f, 0.4f, 1f, 0.4f, 0.6f, 0f, 0.6f, 0f, 0.4f, 0.4f, 0.4f,
)

/** Play/pause: a triangle pointing right. */
fun DrawScope.playPauseIcon(color: Color) = shape(color, 0f, 0f, 1f, 0.5f, 0f, 1f)

/** A triangle pointing down when expanded, right when collapsed. */
fun chevronIcon(canvas: DrawScope, color: Color, expanded: Boolean) =
    if (expanded) canvas.shape(color, 0f, 0.25f, 1f, 0.25f, 0.5f, 0.85f)
    else canvas.shape(color, 0.25f, 0f, 0.85f, 0.5f, 0.25f, 1f)
