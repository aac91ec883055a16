/*
 * Holds the theme's shared constants: six colors, four dp sizes and three TextStyle factories.
 * Each factory takes size, color and weight with defaults, so callers override only the field they
 * need. The factories differ only in font family and in tracking, which only label sets, while
 * text and digits leave letter spacing at the TextStyle default.
 */
package dj.mono.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Дизайн-токены монохромной темы. */
object Mono {
    // Палитра: чистые монохромные уровни.
    val black = Color(0xFF000000)
    /**
     * Every color here is fully opaque, since each literal carries FF in its alpha byte.
     */
    val white = Color(0xFFFFFFFF)
    val grey  = Color(0xFF8A8A8A)
    val dim   = Color(0xFF5C5C5C)
    val line  = Color(0xFF3A3A3A)
    val faint = Color(0xFF1C1C1C)

    // Геометрия: базовый отступ 4dp, hairline 1dp,
    // рабочий контур 1.5dp, фокус-окантовка 2dp.
    val gap = 4.dp
    val hair = 1.dp
    /**
     * The Double literal gives Stroke a fractional width between Hair and Focus.
     */
    val Stroke = 1.5.dp
    val focus = 2.dp

    /** Лейбл: SansSerif, 11sp, SemiBold, трекинг +0.08em. */
    fun label(size: TextUnit = 11.sp, color: Color = white, weight: FontWeight = FontWeight.SemiBold) =
        TextStyle(
            color = color, fontSize = size, fontWeight = weight,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 0.08.em,
        )

    /** Основной текст без трекинга. */
    fun text(size: TextUnit = 12.sp, color: Color = white, weight: FontWeight = FontWeight.Normal) =
        TextStyle(
            color = color, fontSize = size, fontWeight = weight,
            fontFamily = FontFamily.SansSerif,
        )

    /** Моноширинный вариант для цифр. */
    fun digits(size: TextUnit = 12.sp, color: Color = white, weight: FontWeight = FontWeight.Normal): TextStyle =
        TextStyle(
            color = color, fontSize = size, fontWeight = weight,
            fontFamily = FontFamily.Monospace,
        )
}
