/*
 * Handles one press of a hardware-style button: the first down, even if already consumed, sets
 * pressed and fires down. The finally block clears pressed and calls up on release or
 * cancellation, and tap runs afterwards only if no long press fired.
 */
package dj.mono.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Жест hardware-кнопки: нажатие ставит [pressed] и вызывает `down`. Если задан `longPress`
 * и палец не отпущен за `holdMs` миллисекунд — срабатывает `longPress` (один раз), иначе
 * по отпусканию — обычный `tap`. `up` вызывается при любом завершении жеста.
 */
internal suspend fun AwaitPointerEventScope.hwButtonGesture(
    pressed: MutableState<Boolean>,
    down: State<(() -> Unit)?>,
    longPress: State<(() -> Unit)?>,
    holdMs: State<Long>,
    up: State<(() -> Unit)?>,
    tap: State<(() -> Unit)?>,
) {
    awaitFirstDown(requireUnconsumed = false).consume()
    pressed.value = true
    down.value?.invoke()
    var becameLong = false
    try {
        val lp = longPress.value
        if (lp != null) {
            // A null result, which withTimeoutOrNull returns once holdMs passes first, counts as a
            // long press.
            if (withTimeoutOrNull(holdMs.value) { liftedFirst() } == null) {
                becameLong = true
                lp.invoke()
                awaitAllUp()
            }
        } else {
            awaitAllUp()
        }
    } finally {
        pressed.value = false
        up.value?.invoke()
    }
    if (!becameLong) tap.value?.invoke()
}
