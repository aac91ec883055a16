/*
 * Measures the fixed waveform captions for one deck once with a TextMeasurer, and keeps the
 * resulting layouts for reuse on every frame. The deck index picks the side-specific text, and the
 * styles are set when the object is built.
 */
package dj.mono.ui

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text measured once rather than per frame: the fixed 1–4 cue numbers,
 * a deck's L/R, and the empty, loading and analysing notes.
 */
internal class WaveLabels(measurer: TextMeasurer, deckIndex: Int) {
    private val cueStyle = Mono.digits(9.sp, Mono.black, FontWeight.Bold)
    private val labelStyle = Mono.label(10.sp, Mono.grey)
    /**
     * Element 0 holds "1", so a cue slot index maps directly to its label.
     */
    val cues = (1..4).map {
        measurer.measure(it.toString(), cueStyle)
    }
    val deck = measurer.measure(
        if (deckIndex == 0) "L" else "R",
        Mono.label(10.sp, Mono.white, FontWeight.Bold)
    )
    /**
     * Deck index 0 reads LEFT and every other index reads RIGHT, matching the L/R choice above.
     */
    val empty = measurer.measure("${if (deckIndex == 0) "LEFT" else "RIGHT"} DECK  ·  PICK A SONG AND PRESS LOAD", labelStyle)
    val loading = measurer.measure("LOADING…", labelStyle)
    val noWave = measurer.measure("ANALYSING…", labelStyle)
}
