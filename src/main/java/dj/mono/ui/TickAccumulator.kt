/*
 * Turns per-frame drag pixels into whole ticks, carrying the unconverted remainder in pendingPx so
 * small moves accumulate; reset drops it.
 */
package dj.mono.ui

import dj.mono.core.SEC_PER_JOG_TICK

/** Копит пиксельный сдвиг между кадрами и отдаёт число накопившихся целых тиков
 *  (остаток сохраняется для следующих вызовов). */
class TickAccumulator {
    private var pendingPx = 0f

    /**
     * @param dxPx          сдвиг пальца между кадрами, в пикселях.
     * @param pxPerSecond   пикселей на секунду; <=0 отключает накопление.
     * @return              сколько целых тиков приходится на этот вызов.
     */
    fun add(dxPx: Float, pxPerSecond: Float): Int {
        if (pxPerSecond <= 0f) return 0
        pendingPx += dxPx
        val moved = dragToTicks(pendingPx, pxPerSecond)
        // длительность одного тика в секундах
        pendingPx -= (moved * SEC_PER_JOG_TICK * pxPerSecond).toFloat()
        return moved
    }

    fun reset() { pendingPx = 0f }
}
