/*
 * Waits in awaitAllUp, then always returns true.
 */
package dj.mono.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.liftedFirst(): Boolean {
    awaitAllUp()
    return true
}
