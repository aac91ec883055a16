/*
 * Arbitrates one control between the user's finger and external updates. While touching, onTouch
 * owns display and onExternal values are dropped, and release hands display back. lastSent
 * suppresses repeat commands while the finger stays on one value.
 */
package dj.mono.ui

/**
 * Софт-тейковер контрола: касание сразу ведёт отображаемое значение с пальца,
 * внешние изменения принимаются, пока контрол не тронут, а значение для команды
 * отдаётся только при его смене.
 */
class SoftTakeover(initial: Float = 0f) {
    var display = initial
        private set
    var touching = false
        private set
    /** Последнее откомандованное значение — не повторяем команду при стоячем пальце. */
    private var lastSent = Float.NaN

    /** Внешнее изменение: принимается, только пока контрол не тронут. */
    fun onExternal(value: Float) {
        if (!touching) display = value
    }

    /** Касание: отображаемое значение сразу под пальцем. Вернёт значение для
     *  команды ТОЛЬКО при смене (иначе null). */
    fun onTouch(value: Float): Float? {
        touching = true
        display = value
        // NaN never equals any float, so the first touch after construction or release always
        // returns its value.
        if (value == lastSent) return null
        lastSent = value
        return value
    }

    /** Жест кончился: внешние значения снова принимаются. */
    fun release() {
        touching = false
        lastSent = Float.NaN
    }
}
