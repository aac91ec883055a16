/*
 * The slider for pitch, levels, master/cue gain and the crossfader. valueFraction (0..1) reaches
 * the SoftTakeover on every recomposition; while a finger is on it, faderGesture drives the handle
 * and sends each new value to onFraction. The track is drawn along the axis with optional markers,
 * a centre detent line and ledSegments lit from restFraction to the handle.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

@Composable
fun Fader(
    valueFraction: Float,
    onFraction: (Float) -> Unit,
    vertical: Boolean,
    modifier: Modifier = Modifier,
    restFraction: Float = 0f,
    ledSegments: Int = 0,
    centreDetent: Boolean = false,
    markers: Int = 0,
    trackThickness: Dp = 12.dp,
    handleThickness: Dp = 28.dp,
    contentDescription: String? = null,
    onDoubleTap: (() -> Unit)? = null,
) {
    val takeover = remember { SoftTakeover(valueFraction) }
    takeover.onExternal(valueFraction)
    val version = remember { mutableIntStateOf(0) }
    val lastTap = remember { Ref.LongRef().apply { element = -1L } }
    val change = rememberUpdatedState(onFraction)
    val doubleTap = rememberUpdatedState(onDoubleTap)
    Canvas(
        modifier
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .pointerInput(vertical) {
                awaitEachGesture {
                    faderGesture(handleThickness, vertical, takeover, lastTap, change, version, doubleTap)
                }
            }
    ) {
        version.intValue // redraw on every drag step
        val v = takeover.display
        val cap = handleThickness.toPx()
        val along = if (vertical) size.height else size.width
        val across = if (vertical) size.width else size.height
        val travel = along - cap
        // The handle's centre along the axis for a fraction, e.g. 0.5 on 300 px with a 40 px cap
        // gives 150.
        fun at(f: Float) = cap / 2 + f * travel
        fun point(a: Float, c: Float) = if (vertical) Offset(c, a) else Offset(a, c)
        fun box(a: Float, c: Float, lenA: Float, lenC: Float) =
            if (vertical) Size(lenC, lenA) else Size(lenA, lenC)
        val t = trackThickness.toPx()
        drawRect(Mono.faint, point(cap / 2, (across - t) / 2), box(cap / 2, 0f, travel, t))
        for (i in 0 until markers) {
            val a = at(if (markers > 1) i / (markers - 1f) else 0.5f)
            drawLine(Mono.line, point(a, 0f), point(a, across), Mono.hair.toPx())
        }
        if (centreDetent) drawLine(Mono.grey, point(at(0.5f), 0f), point(at(0.5f), across), Mono.Stroke.toPx())
        if (ledSegments > 0) {
            val seg = travel / ledSegments
            val lo = min(restFraction, v)
            val hi = max(restFraction, v)
            for (i in 0 until ledSegments) {
                val mid = (i + 0.5f) / ledSegments
                val on = mid in lo..hi || (i == ((restFraction * ledSegments).toInt().coerceAtMost(ledSegments - 1)))
                drawRect(
                    if (on) Mono.white else Mono.line,
                    point(cap / 2 + i * seg + 1f, 0f), box(0f, 0f, seg - 2f, across / 6)
                )
            }
        }
        drawRect(Mono.grey, point(at(v) - cap / 2, 0f), box(0f, 0f, cap, across))
        drawLine(Mono.black, point(at(v), 0f), point(at(v), across), Mono.Stroke.toPx())
    }
}
