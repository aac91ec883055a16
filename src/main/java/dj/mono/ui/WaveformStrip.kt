/*
 * Draws one deck's waveform scrolling past a play head fixed at the centre, and turns touches on
 * it into jog actions. WaveformStrip keeps pre-measured labels and two reusable Paths, and
 * installs a pointer handler that feeds drag distance through TickAccumulator and lift velocity
 * through flingToNudgeTicks into DjActions. Each frame it calls drawWave, which paints in layers:
 * border, loop fill, peak outline, beat ticks, loop bracket, cue marker, hot cues, play head and
 * deck tag. Later layers cover earlier ones, so reordering the calls changes what stays visible.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import dj.mono.core.DeckUi
import dj.mono.core.DjActions

/** Seconds of audio shown across the strip's width. */
const val WAVE_WINDOW_SEC = 8.0

/** One deck's waveform strip, play head at centre. */
@Composable
fun WaveformStrip(
    deckIndex: Int,
    deck: DeckUi,
    actions: DjActions,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    // Labels are built once per measurer and deck, so drawWave reuses measured text instead of
    // laying it out every frame.
    val labels = remember(measurer, deckIndex) { WaveLabels(measurer, deckIndex) }
    // Path objects reused across frames.
    val barPath = remember { Path() }
    // Shared by the cue triangle and the play-head triangles, and reset before each use.
    val shapePath = remember { Path() }
    // Latest versions for the long-lived pointer-input coroutine.
    val currentActions = rememberUpdatedState(actions)
    val currentLoaded = rememberUpdatedState(deck.loaded)

    Canvas(
        modifier
            .semantics { contentDescription = "${deckName(deckIndex)} waveform" }
            // Touching the waveform jogs the deck: press holds it, horizontal
            // drag turns it, a fast release throws it on.
            .pointerInput(deckIndex) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // With no track loaded the down is left unconsumed and no jog calls are made.
                    if (!currentLoaded.value) return@awaitEachGesture
                    down.consume()
                    // Fixed for the whole gesture; for example, an 800 px width gives 100 px per
                    // second.
                    val pxPerSec = (size.width / WAVE_WINDOW_SEC).toFloat()
                    // Fresh per gesture, so nothing carries over from an earlier touch.
                    val accumulator = TickAccumulator()
                    val velocity = VelocityTracker()
                    velocity.addPosition(down.uptimeMillis, down.position)
                    currentActions.value.jogTouch(deckIndex, true)
                    // From here the touch must be released on every exit.
                    var released = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer is followed; if its change disappears from
                            // the event, the gesture ends.
                            val change = event.changes.firstOrNull { it.id == down.id }
                            if (change == null) break
                            change.consume()
                            if (!change.pressed) break
                            velocity.addPosition(change.uptimeMillis, change.position)
                            // Negated: the content follows the finger.
                            val dx = -(change.position.x - change.previousPosition.x)
                            val ticks = accumulator.add(dx, pxPerSec)
                            // Zero-tick moves send nothing.
                            if (ticks != 0) currentActions.value.jogTurn(deckIndex, ticks)
                        }
                        // The release is sent before the fling nudge, and the flag stops the
                        // finally block from sending it a second time.
                        currentActions.value.jogTouch(deckIndex, false)
                        released = true
                        // A fast lift becomes a nudge in the fling direction.
                        val flingPxPerSec = -velocity.calculateVelocity().x
                        val fling = flingToNudgeTicks(flingPxPerSec, pxPerSec)
                        if (fling != 0) currentActions.value.jogTurn(deckIndex, fling)
                    } finally {
                        // CancellationException passes through here too —
                        // this block is what makes the release unconditional.
                        if (!released) currentActions.value.jogTouch(deckIndex, false)
                    }
                }
            },
    ) {
        drawWave(deck, barPath, shapePath, labels)
    }
}

/**
 * Index 0 maps to Left; every other value maps to Right.
 */
fun deckName(deckIndex: Int): String = if (deckIndex == 0) "Left" else "Right"

private fun DrawScope.drawWave(
    deck: DeckUi,
    barPath: Path,
    shapePath: Path,
    labels: WaveLabels,
) {
    val w = size.width
    val h = size.height
    // WAVE_WINDOW_SEC of audio across the width, centred on the play position.
    val px = w / 2f
    val py = h / 2f
    val meter = 5.dp.toPx() // beat tick length
    val pxPerSec = (w / WAVE_WINDOW_SEC).toFloat()
    val pos = deck.positionSec
    val t0 = pos - WAVE_WINDOW_SEC / 2
    val t1 = pos + WAVE_WINDOW_SEC / 2

    fun timeToX(t: Double): Float = px + ((t - pos) * pxPerSec).toFloat()
    // The one-second margin on each side still draws markers that sit just off the edge, so they
    // slide in partly visible.
    fun visible(t: Double) = t in (t0 - 1)..(t1 + 1)

    drawRect(Mono.line, style = Stroke(1.dp.toPx()))

    // An unloaded deck gets only the border, a centred status line and the tag.
    if (!deck.loaded) {
        // Not loaded: only a status note.
        val message = if (deck.loading) labels.loading else labels.empty
        drawText(
            message,
            topLeft = Offset(px - message.size.width / 2f, py - message.size.height / 2f),
        )
        drawDeckTag(labels)
        return
    }

    // A negative start or a non-positive length counts as no loop; the fill needs the loop to be
    // active, but the bracket below is drawn either way.
    val hasRegion = deck.loopStartSec >= 0 && deck.loopEndSec > deck.loopStartSec
    if (hasRegion && deck.loopActive) {
        val a = timeToX(deck.loopStartSec)
        val b = timeToX(deck.loopEndSec)
        drawRect(Mono.faint, Offset(a, 0f), Size(b - a, h))
    }

    val waveform = deck.waveform
    if (waveform != null && waveform.peaks.isNotEmpty()) {
        val pps = waveform.pointsPerSecond
        // The range of peak indices to draw for the current window.
        val indices = waveformWindow(pos, WAVE_WINDOW_SEC, pps, waveform.peaks.size)
        if (!indices.isEmpty()) {
            // The bars stop short of the beat ticks at the top and bottom edges.
            val maxH = py - meter - 1.dp.toPx()
            // Half of one peak's width in pixels; at 100 px/s and 50 points per second this is 1
            // px.
            val half = pxPerSec / pps / 2f
            // Closed outline: upper edge left to right, mirrored lower edge back.
            barPath.reset()
            // The outline starts on the centre line, so the left end closes cleanly.
            var first = true
            for (i in indices) {
                val x = timeToX(i.toDouble() / pps)
                val y = py - peak(waveform.peaks, i) * maxH
                if (first) {
                    barPath.moveTo(x - half, py)
                    first = false
                }
                barPath.lineTo(x - half, y)
                barPath.lineTo(x + half, y)
            }
            // The lower edge is walked right to left so the path becomes one closed shape.
            for (i in indices.last downTo indices.first) {
                val x = timeToX(i.toDouble() / pps)
                val y = py + peak(waveform.peaks, i) * maxH
                barPath.lineTo(x + half, y)
                barPath.lineTo(x - half, y)
            }
            barPath.close()
            // Played part dim, upcoming part white.
            clipRect(right = px) { drawPath(barPath, Mono.dim) }
            clipRect(left = px) { drawPath(barPath, Mono.white) }
        }
    } else {
        // When there is no peak data, a flat centre line and a note are drawn in its place.
        drawLine(Mono.dim, Offset(0f, py), Offset(w, py), 1.dp.toPx())
        drawText(
            labels.noWave,
            topLeft = Offset(px + 10.dp.toPx(), py - labels.noWave.size.height - 2.dp.toPx()),
        )
    }

    // Beat grid: ticks at both edges, longer and white on each bar.
    if (deck.baseBpm > 0) {
        // One beat in seconds; 120 BPM gives 0.5 s.
        val period = 60.0 / deck.baseBpm
        var n = firstBeatIndexAtOrAfter(t0, deck.firstBeatSec, period)
        val hairline = 1.dp.toPx()
        while (true) {
            val t = deck.firstBeatSec + n * period
            if (t > t1) break
            val x = timeToX(t)
            // floorMod keeps beats before firstBeatSec on the same four-beat pattern: n = -4 is a
            // bar, and n = -1 gives 3, which is not.
            val isBar = Math.floorMod(n, 4L) == 0L
            val len = if (isBar) meter else meter * 0.6f
            val tone = if (isBar) Mono.white else Mono.grey
            drawLine(tone, Offset(x, 0f), Offset(x, len), hairline)
            drawLine(tone, Offset(x, h - len), Offset(x, h), hairline)
            n++
        }
    }

    // Loop region: solid bracket while active, dashed while not.
    if (hasRegion) {
        val a = timeToX(deck.loopStartSec)
        val b = timeToX(deck.loopEndSec)
        // The stroke is inset by half its width, so the whole bracket stays inside the strip's
        // height.
        val bracketW = Mono.Stroke.toPx()
        drawRect(
            color = if (deck.loopActive) Mono.white else Mono.grey,
            topLeft = Offset(a, bracketW / 2),
            size = Size(b - a, h - bracketW),
            style = Stroke(
                width = bracketW,
                pathEffect = if (deck.loopActive) {
                    null
                } else {
                    PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
                },
            ),
        )
    }

    // Cue point at the strip's bottom edge, unless off-window.
    if (visible(deck.cuePointSec)) {
        // A small triangle rising from the bottom edge.
        val x = timeToX(deck.cuePointSec)
        val r = 5.dp.toPx()
        shapePath.reset()
        shapePath.moveTo(x - r, h)
        shapePath.lineTo(x, h - r * 1.2f)
        shapePath.lineTo(x + r, h)
        shapePath.close()
        drawPath(shapePath, Mono.white)
    }

    // Hot cues: a line plus a labelled pad at the top edge.
    val pad = 11.dp.toPx()
    // Each slot's label is looked up by its index; empty slots are null and skipped.
    deck.hotCuesSec.forEachIndexed { slot, t ->
        if (t != null && visible(t)) {
            val x = timeToX(t)
            drawLine(Mono.white, Offset(x, 0f), Offset(x, h), 1.dp.toPx())
            drawRect(Mono.white, Offset(x, 0f), Size(pad, pad))
            val text = labels.cues[slot]
            drawText(
                text,
                topLeft = Offset(x + (pad - text.size.width) / 2f, (pad - text.size.height) / 2f),
            )
        }
    }

    // Play head: a white line over a wider black one, with triangles at
    // both edges.
    drawLine(Mono.black, Offset(px, 0f), Offset(px, h), 4.dp.toPx())
    drawLine(Mono.white, Offset(px, 0f), Offset(px, h), Mono.Stroke.toPx())
    val tri = 4.dp.toPx()
    // Both triangles go into one path and are filled with a single drawPath.
    shapePath.reset()
    shapePath.moveTo(px - tri, 0f)
    shapePath.lineTo(px + tri, 0f)
    shapePath.lineTo(px, tri)
    shapePath.close()
    shapePath.moveTo(px - tri, h)
    shapePath.lineTo(px + tri, h)
    shapePath.lineTo(px, h - tri)
    shapePath.close()
    drawPath(shapePath, Mono.white)

    // Drawn last so nothing covers the tag.
    drawDeckTag(labels)
}

/** Peak byte as a 0..1 height, values above 127 clamped. */
private fun peak(peaks: ByteArray, i: Int): Float = (peaks[i].toInt() and 255).coerceAtMost(127) / 127f

/** The deck's label on a black plate in the top-left corner. */
private fun DrawScope.drawDeckTag(labels: WaveLabels) {
    val tag = labels.deck
    val pad = 3.dp.toPx()
    // The plate is as tall as the text and wider by the padding on both sides.
    drawRect(
        Mono.black,
        Offset(1.dp.toPx(), 1.dp.toPx()),
        Size(tag.size.width + pad * 2, tag.size.height.toFloat()),
    )
    drawText(tag, topLeft = Offset(1.dp.toPx() + pad, 1.dp.toPx()))
}
