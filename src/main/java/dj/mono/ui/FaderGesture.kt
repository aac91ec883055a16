/*
 * Handles one press on a fader. It follows that single pointer and turns its movement along the
 * chosen axis into a 0..1 value, measured from the position and value where the drag began. Each
 * value goes through takeover.onTouch, and only the non-null results reach the current change
 * callback. The version counter is bumped so observers can react. A press that never passes the
 * slop counts as a tap, and two taps close together run the double-tap callback.
 */
package dj.mono.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs

suspend fun AwaitPointerEventScope.faderGesture(capThickness: Dp, vertical: Boolean, takeover: SoftTakeover, lastTapMs: Ref.LongRef, change: State<(Float) -> Unit>, version: MutableIntState, doubleTap: State<(() -> Unit)?>) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val capPx = capThickness.toPx()
    // Only the track length outside the cap counts, e.g. a height of 300 px with a 40 px cap gives
    // 260 px.
    val travel = (if (vertical) size.height else size.width) - capPx
    val slop = viewConfiguration.touchSlop / 2
    var anchorPos = if (vertical) down.position.y else down.position.x
    var anchorValue = takeover.display
    var moved = false
    try {
        var event = awaitPointerEvent()
        while (true) {
            // The gesture ends when the original pointer is absent from the event.
            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
            ch.consume()
            if (!ch.pressed) break
            val pos = if (vertical) ch.position.y else ch.position.x
            // Dragging starts once the pointer passes half the touch slop; the anchor is
            // shifted by the slop so the value does not jump.
            if (!moved && abs(pos - anchorPos) > slop) {
                moved = true
                anchorPos += if (pos > anchorPos) slop else -slop
                anchorValue = takeover.display
            }
            if (moved) {
                if (travel > 0.0f) {
                    // E.g. anchorValue 0.5, travel 200 and pos 50 px past the anchor gives 0.75;
                    // results are clamped to 0..1.
                    val v = ((pos - anchorPos) / travel + anchorValue).coerceIn(0.0f, 1.0f)
                    takeover.onTouch(v)?.let { change.value(it) }
                    version.intValue++
                }
            }
            event = awaitPointerEvent()
        }
    } finally {
        // This block also runs on cancellation, so a takeover that is still touching is always
        // released.
        if (takeover.touching) {
            takeover.release()
            version.intValue++
        }
    }
    if (moved) return
    // Two taps within 350 ms trigger the double-tap action.
    val now = down.uptimeMillis
    // A stored -1 means the next tap starts a new pair; e.g. taps at 1000 and 1200 ms trigger the
    // action, but 1000 and 1400 do not.
    if (doubleTap.value == null || lastTapMs.element < 0 || now - lastTapMs.element >= 350) {
        lastTapMs.element = now
    } else {
        doubleTap.value?.invoke()
        lastTapMs.element = -1L
    }
}
