/*
 * Draws one deck's strip of a two-deck controller and turns each touch into a call on the shared
 * DjActions object. DeckPanel stacks a header over a body row holding a pitch column, a block of
 * controls and a level column, and the two side columns swap sides between deck 0 and any other
 * deck. Every child reads from the same DeckUi snapshot and holds no state of its own, so the
 * display changes only when the caller passes in a new DeckUi. Presses never change the UI
 * directly; they call DjActions with the deck index, and any change has to come back through the
 * next DeckUi.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dj.mono.core.DeckUi
import dj.mono.core.DjActions
import dj.mono.core.PadMode

/**
 * Width shared by the pitch and level columns, so the two side columns on each deck match.
 */
private val SLIDER_COL = 40.dp

/** One deck strip: header, then the deck body:
 *  DECK 1 = pitch · controls · level, DECK 2 mirrored. */
@Composable
fun DeckPanel(
    deckIndex: Int,
    deck: DeckUi,
    synced: Boolean,
    pitchInverted: Boolean,
    actions: DjActions,
    modifier: Modifier = Modifier,
) {
    // Only deck index 0 gets the layout with pitch on the left. Any other index, not just 1, gets
    // the mirrored layout.
    val outerLeft = deckIndex == 0

    Column(modifier = modifier) {
        DeckHeader(deck, Modifier.fillMaxWidth())
        Spacer(Modifier.height(Mono.gap))

        // weight(1f) gives the body all the height left below the header and spacer, and the
        // fillMaxHeight columns inside it depend on that bounded height.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.Top
        ) {
            if (outerLeft) {
                PitchColumn(deckIndex, deck, pitchInverted, actions)
                Spacer(Modifier.width(Mono.gap))
                // With loadInnerRight set to true, the controls place LOAD at the end of row A
                // that sits next to the level column.
                DeckControls(
                    deckIndex = deckIndex, deck = deck, synced = synced,
                    actions = actions, loadInnerRight = true,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(Mono.gap))
                LevelColumn(deckIndex, deck, actions)
            } else {
                LevelColumn(deckIndex, deck, actions)
                Spacer(Modifier.width(Mono.gap))
                DeckControls(
                    deckIndex = deckIndex, deck = deck, synced = synced,
                    actions = actions, loadInnerRight = false,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(Mono.gap))
                PitchColumn(deckIndex, deck, pitchInverted, actions)
            }
        }
    }
}

@Composable
private fun DeckHeader(deck: DeckUi, modifier: Modifier) {
    // The header derives three values from the snapshot: the title text, the time left and the bar
    // progress. It shows each one and keeps nothing.
    Column(modifier = modifier) {
        // Title line. Time remaining is highlighted under 30 s.
        val remaining = (deck.durationSec - deck.positionSec).coerceAtLeast(0.0)
        // The remaining time is clamped at zero, so a position past the end reads as 0 rather than
        // a negative number. For example, a duration of 200 s at position 185 s gives 15 s, so
        // ending is true and the countdown is drawn in black on a white background.
        val ending = deck.loaded && remaining < 30.0
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The order of the cases matters. A deck that is loading shows LOADING… even if it is
            // also flagged as loaded. A blank title only matters once the deck is loaded and not
            // loading.
            val title = when {
                deck.loading -> "LOADING…"
                !deck.loaded -> "NO TRACK"
                deck.title.isBlank() -> "UNTITLED"
                else -> deck.title
            }
            BasicText(
                text = title,
                modifier = Modifier.weight(1f),
                style = Mono.text(
                    size = 13.sp,
                    color = if (deck.loaded) Mono.white else Mono.grey,
                    weight = FontWeight.Bold
                ),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(6.dp))
            BasicText(
                text = formatTime(deck.positionSec),
                style = Mono.digits(size = 11.sp, color = Mono.grey), maxLines = 1
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                text = deck.artist, modifier = Modifier.weight(1f),
                style = Mono.text(size = 11.sp, color = Mono.grey),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(6.dp))
            BasicText(
                text = formatBpm(deck.bpm),
                style = Mono.digits(size = 13.sp, color = Mono.white, weight = FontWeight.Bold),
                maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
            BasicText(
                text = formatPitch(deck.pitchPercent),
                style = Mono.digits(size = 11.sp, color = Mono.grey), maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
            // The negated remaining time goes to formatTime, which tells it this value counts
            // down. Because remaining is never negative, the value passed is always zero or less.
            BasicText(
                text = formatTime(-remaining),
                modifier = (if (ending) Modifier.background(Mono.white) else Modifier)
                    .padding(horizontal = 2.dp),
                style = Mono.digits(
                    size = 13.sp,
                    color = if (ending) Mono.black else Mono.white,
                    weight = FontWeight.Bold
                ),
                maxLines = 1
            )
        }
        Spacer(Modifier.height(3.dp))
        // Position bar: track line, white progress.
        val progress = if (deck.durationSec > 0)
            (deck.positionSec / deck.durationSec).toFloat().coerceIn(0f, 1f) else 0f
        Canvas(Modifier.fillMaxWidth().height(2.dp)) {
            // The stroke width equals the canvas height, so this line fills the whole 2 dp strip.
            // The background track is drawn even when no track is loaded.
            drawLine(Mono.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                strokeWidth = size.height)
            // The white progress line is drawn over the track only when a track is loaded, which
            // hides any stale progress left from an unloaded deck.
            if (deck.loaded) {
                drawLine(Mono.white, Offset(0f, size.height / 2),
                    Offset(size.width * progress, size.height / 2),
                    strokeWidth = size.height)
            }
        }
    }
}

@Composable
private fun PitchColumn(
    deckIndex: Int, deck: DeckUi, inverted: Boolean, actions: DjActions
) {
    Column(
        modifier = Modifier.width(SLIDER_COL).fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top bend button: minus, or plus when pitch is inverted.
        val topSign = if (inverted) 1f else -1f
        // The two bend buttons always carry opposite signs, so inverting the pitch only swaps
        // which sign sits on top. By default the top button is -1 and the bottom one is +1.
        BendButton(deckIndex, topSign, deck.loaded, actions)
        Spacer(Modifier.height(Mono.gap))
        // The same inverted flag goes to pitchToFraction and fractionToPitch, so a dragged fader
        // position maps back to the same pitch it was drawn from.
        Fader(
            valueFraction = pitchToFraction(deck.pitchPercent, inverted),
            onFraction = { actions.setPitch(deckIndex, fractionToPitch(it, inverted)) },
            vertical = true,
            modifier = Modifier.fillMaxWidth().weight(1f),
            restFraction = 0.5f,
            ledSegments = 9,
            centreDetent = true,
            contentDescription = "${deckName(deckIndex)} pitch",
            onDoubleTap = { actions.setPitch(deckIndex, 0f) }
        )
        Spacer(Modifier.height(Mono.gap))
        BendButton(deckIndex, -topSign, deck.loaded, actions)
    }
}

@Composable
private fun BendButton(deckIndex: Int, sign: Float, enabled: Boolean, actions: DjActions) {
    // The bend lasts only while the button is held. Pressing sends the signed bend, and releasing
    // sends bend 0 to end it. The button is disabled when no track is loaded.
    HwButton(
        modifier = Modifier.fillMaxWidth().height(36.dp),
        enabled = enabled,
        // Arrow glyph pointing up for a positive bend, down for a negative one.
        glyph = if (sign > 0) {
            { color ->
                drawPath(Path().apply {
                    moveTo(size.width / 2, 0f)
                    lineTo(size.width, size.height)
                    lineTo(0f, size.height)
                    close()
                }, color)
            }
        } else {
            { color ->
                drawPath(Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2, size.height)
                    close()
                }, color)
            }
        },
        glyphSize = 14.dp,
        contentDescription = "${deckName(deckIndex)} bend ${if (sign > 0) "+" else "-"}",
        onPress = { actions.bend(deckIndex, sign) },
        onRelease = { actions.bend(deckIndex, 0f) }
    )
}

@Composable
private fun LevelColumn(deckIndex: Int, deck: DeckUi, actions: DjActions) {
    // The level is flipped in both directions, so the round trip holds. A level of 0.8 is drawn as
    // fraction 0.2, and a fader report of 0.2 is sent back as level 0.8.
    Fader(
        valueFraction = 1f - deck.level,
        onFraction = { actions.setLevel(deckIndex, 1f - it) },
        vertical = true,
        modifier = Modifier.width(SLIDER_COL).fillMaxHeight(),
        restFraction = 1f,
        ledSegments = 11,
        contentDescription = "${deckName(deckIndex)} level"
    )
}

@Composable
private fun DeckControls(
    deckIndex: Int,
    deck: DeckUi,
    synced: Boolean,
    actions: DjActions,
    loadInnerRight: Boolean,   // DECK 1: LOAD at right of row A; mirrored for DECK 2
    modifier: Modifier
) {
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(Mono.gap)
    ) {
        // Row A — SYNC · PFL · LOAD
        val syncCell: @Composable RowScope.() -> Unit = {
            HwButton(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                lit = synced, enabled = deck.loaded,
                label = "SYNC", labelSize = 11.sp,
                contentDescription = "${deckName(deckIndex)} SYNC",
                onPress = { actions.sync(deckIndex) }
            )
        }
        val pflCell: @Composable RowScope.() -> Unit = {
            HwButton(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                lit = deck.pfl,
                glyph = { color -> drawCircle(color, radius = size.minDimension / 2) },
                glyphSize = 18.dp,
                contentDescription = "${deckName(deckIndex)} PFL",
                onPress = { actions.togglePfl(deckIndex) }
            )
        }
        // A tap loads the selected track. Holding for 1000 ms unloads the deck instead. The label
        // dims while the deck is playing.
        val loadCell: @Composable RowScope.() -> Unit = {
            HwButton(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                label = "LOAD", labelSize = 11.sp,
                labelColor = if (deck.playing) Mono.dim else Mono.white,
                contentDescription = "${deckName(deckIndex)} LOAD",
                holdMillis = 1000L,
                onTap = { actions.loadSelected(deckIndex) },
                onHold = { actions.unload(deckIndex) }
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(42.dp),
            horizontalArrangement = Arrangement.spacedBy(Mono.gap),
            verticalAlignment = Alignment.Top
        ) {
            // Only the two outer cells swap places, so PFL stays in the middle for both decks.
            if (loadInnerRight) {
                syncCell(); pflCell(); loadCell()
            } else {
                loadCell(); pflCell(); syncCell()
            }
        }

        // Row B — pad-bank radio row
        Row(
            modifier = Modifier.fillMaxWidth().height(26.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // There is one button for each PadMode entry, and only the entry equal to deck.padMode
            // is lit. Together the buttons act as a radio group, and adding an enum entry adds a
            // button.
            PadMode.entries.forEach { mode ->
                HwButton(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    lit = deck.padMode == mode,
                    label = padModeLabel(mode),
                    labelSize = 9.sp,
                    labelColor = Mono.dim,
                    contentDescription = "${deckName(deckIndex)} pads ${padModeLabel(mode)}",
                    onPress = { actions.setPadMode(deckIndex, mode) }
                )
            }
        }

        // Row C–D — the 2×2 pad grid.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(Mono.gap)
        ) {
            for (row in 0 until 2) {
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(Mono.gap),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until 2) {
                        // Pads are numbered row by row from 0 to 3. For example, row 1, column 0
                        // gives pad 2.
                        val pad = row * 2 + col
                        Pad(
                            deckIndex = deckIndex, deck = deck,
                            index = pad, actions = actions,
                            modifier = Modifier.weight(1f).fillMaxHeight()
                        )
                    }
                }
            }
        }

        // Row E — CUE · PLAY
        Row(
            modifier = Modifier.fillMaxWidth().height(46.dp),
            horizontalArrangement = Arrangement.spacedBy(Mono.gap),
            verticalAlignment = Alignment.Top
        ) {
            // CUE sends cueDown on press and cueUp on release, so the deck can act for as long as
            // the button is held.
            HwButton(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                lit = cueLit(deck), enabled = deck.loaded,
                label = "CUE", labelSize = 13.sp,
                contentDescription = "${deckName(deckIndex)} CUE",
                onPress = { actions.cueDown(deckIndex) },
                onRelease = { actions.cueUp(deckIndex) }
            )
            // The play glyph is a triangle pointing right. Each press calls playPause, and the lit
            // state follows deck.playing from the next snapshot.
            HwButton(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                lit = deck.playing, enabled = deck.loaded,
                glyph = { color ->
                    drawPath(Path().apply {
                        moveTo(0f, 0f)
                        lineTo(size.width, size.height / 2)
                        lineTo(0f, size.height)
                        close()
                    }, color)
                },
                glyphSize = 22.dp,
                contentDescription = "${deckName(deckIndex)} PLAY",
                onPress = { actions.playPause(deckIndex) }
            )
        }
    }
}

@Composable
private fun Pad(
    deckIndex: Int, deck: DeckUi, index: Int, actions: DjActions, modifier: Modifier
) {
    val mode = deck.padMode
    // In SAMPLER mode the pads stay enabled with no track loaded. In every other mode they need a
    // loaded deck.
    val enabled = deck.loaded || mode == PadMode.SAMPLER
    // Long press deletes a set hot cue.
    val deletable = mode == PadMode.CUES && deck.hotCuesSec.getOrNull(index) != null
    Box(modifier = modifier) {
        // The content description numbers pads from 1, while the actions receive the index from 0.
        // For example, pad index 2 is read out as "pad 3".
        HwButton(
            modifier = Modifier.fillMaxSize(),
            lit = padLit(deck, mode, index),
            enabled = enabled,
            label = padLabel(mode, index, deckIndex, deck.loopActive),
            labelSize = if (mode == PadMode.MANUAL) 11.sp else 14.sp,
            labelColor = Mono.grey,
            contentDescription = "${deckName(deckIndex)} pad ${index + 1}",
            holdMillis = 700L,
            onPress = { actions.pad(deckIndex, mode, index) },
            onHold = if (deletable) {
                { actions.deleteHotCue(deckIndex, index) }
            } else null
        )
        // The caption uses the singular word only for pad index 0. Its colour follows the same
        // padLit value as the pad, black when lit and grey otherwise.
        if (mode == PadMode.AUTO) {
            // Beat caption at the bottom centre of the pad.
            BasicText(
                text = if (index == 0) "BEAT" else "BEATS",
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp),
                style = Mono.label(
                    size = 7.sp,
                    color = if (padLit(deck, mode, index)) Mono.black else Mono.grey
                )
            )
        }
    }
}
