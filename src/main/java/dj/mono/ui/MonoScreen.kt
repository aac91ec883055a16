/*
 * Builds the two main Compose screens: the DJ mixer layout and the first-run folder prompt.
 * MonoScreen takes the first two entries of AppState.decks and lays out two full-width waveform
 * strips over a row of left deck, centre column and right deck. Touch drag-to-load state lives
 * here: the song list reports start, move, drop and cancel through SongDragCallbacks, each strip
 * and deck panel records its root bounds into a four-slot array, and on drop deckAt turns the
 * pointer position into a deck index for loadSelected. The centre column holds the library, master
 * and cue gain, the crossfader and a status line whose long press opens the setup overlay.
 * FirstRunScreen shows the monoMark drawing, three steps and a button that calls onPickFolder.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dj.mono.core.AppState
import dj.mono.core.DeckUi
import dj.mono.core.DjActions
import dj.mono.core.LibraryUi
import dj.mono.core.SetupActions
import dj.mono.core.StatusUi
import kotlin.math.roundToInt

private val WAVE_HEIGHT = 40.dp

/** The main screen: a waveform strip per deck on top, then left deck, centre column (library + mixer), right deck. */
@Composable
fun MonoScreen(
    state: AppState,
    actions: DjActions,
    setup: SetupActions,
    onChangeFolder: () -> Unit,
) {
    // Held with rememberSaveable, so an open setup overlay stays open when the activity is
    // recreated.
    var setupOpen by rememberSaveable { mutableStateOf(false) }

    // Touch drag-to-load: the drop targets are decided by where things sit, which only the
    // layout knows, so geometry is fed back up through `boundsInRoot`.
    var drag by remember { mutableStateOf<SongDrag?>(null) }
    // Slots stay null until their composable is first laid out, and deckAt skips null slots. This
    // is a plain array rather than state, so new bounds do not trigger recomposition; the hint
    // reads them whenever a drag update recomposes.
    val targets = remember { arrayOfNulls<Rect?>(4) } // 0..1 decks, 2..3 waveform strips

    // The callbacks are remembered once, so route through an updated reference so the
    // drop acts on the current actions.
    val currentActions by rememberUpdatedState(actions)
    // onStart ignores its first argument and keeps only the title and start point. onMove does
    // nothing unless a drag is active. onDrop clears the drag before resolving the deck, so a drop
    // outside every target simply ends the drag without loading anything.
    val dragCallbacks = remember {
        SongDragCallbacks(
            onStart = { _, title, p -> drag = SongDrag(title, p, null) },
            onMove = { p -> drag = drag?.copy(at = p) },
            onDrop = {
                val d = drag
                drag = null
                if (d != null) deckAt(targets, d.at).takeIf { it >= 0 }?.let(currentActions::loadSelected)
            },
            onCancel = { drag = null },
        )
    }

    // A missing deck falls back to a default DeckUi, so both panels always render even when state
    // holds fewer than two decks.
    val left = state.decks.getOrNull(0) ?: DeckUi()
    val right = state.decks.getOrNull(1) ?: DeckUi()

    // Children are layered in order: the padded layout first, then the drag ghost, then the setup
    // overlay, so later ones draw on top.
    Box(Modifier.fillMaxSize().background(Mono.black)) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 6.dp, vertical = 4.dp),
        ) {
            // Full-width waveform strips, one per deck.
            WaveformStrip(0, left, actions, Modifier
                .fillMaxWidth()
                .height(WAVE_HEIGHT)
                .onGloballyPositioned { targets[2] = it.boundsInRoot() })
            Spacer(Modifier.height(3.dp))
            WaveformStrip(1, right, actions, Modifier
                .fillMaxWidth()
                .height(WAVE_HEIGHT)
                .onGloballyPositioned { targets[3] = it.boundsInRoot() })
            Spacer(Modifier.height(6.dp))
            // Weight 1f gives this row all the height the strips and spacers leave over, split 0.3
            // / 0.4 / 0.3 across deck, centre and deck.
            Row(Modifier.fillMaxWidth().weight(1f)) {
            // syncLit takes the panel's own deck first and the other deck second, so the arguments
            // swap for the right panel.
            DeckPanel(0, left, syncLit(left, right), state.status.pitchInverted, actions,
                Modifier.weight(0.3f).fillMaxHeight().onGloballyPositioned { targets[0] = it.boundsInRoot() })
            Spacer(Modifier.width(8.dp))
            CentreColumn(state, actions, onChangeFolder, dragCallbacks, { setupOpen = true },
                Modifier.weight(0.4f).fillMaxHeight())
            Spacer(Modifier.width(8.dp))
            DeckPanel(1, right, syncLit(right, left), state.status.pitchInverted, actions,
                Modifier.weight(0.3f).fillMaxHeight().onGloballyPositioned { targets[1] = it.boundsInRoot() })
            }
        }
        // The delegated state is copied into a local so the null check smart-casts for the code
        // below.
        val d = drag
        if (d != null) {
            DragGhost(
                title = d.title,
                hint = when (deckAt(targets, d.at)) {
                    0 -> "RELEASE TO LOAD LEFT"
                    1 -> "RELEASE TO LOAD RIGHT"
                    else -> "DROP ON A DECK"
                },
                modifier = Modifier.offset {
                    // Runs at placement time and converts dp to pixels at the current density. For
                    // example, at density 2 a touch at (500, 300) places the ghost at (280, 204).
                    IntOffset(
                        (d.at.x - 110.dp.toPx()).roundToInt(),
                        (d.at.y - 48.dp.toPx()).roundToInt(),
                    )
                },
            )
        }
        if (setupOpen) {
            // The overlay sits outside the padded column, so it applies the safe-drawing insets
            // itself.
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                SetupOverlay(state.status, setup, onChangeFolder, onClose = { setupOpen = false })
            }
        }
    }
}

/** The deck under a drop point, or -1 — both of a deck's targets map to it. */
private fun deckAt(targets: Array<Rect?>, p: Offset): Int {
    // Slots are checked in index order and the first one that contains the point wins. i % 2 maps
    // the left deck panel (0) and left strip (2) to 0, and the right panel (1) and right strip (3)
    // to 1; a point in slot 3 returns 1.
    targets.forEachIndexed { i, r -> if (r != null && r.contains(p)) return i % 2 }
    return -1
}

@Composable
private fun CentreColumn(
    state: AppState,
    actions: DjActions,
    onChangeFolder: () -> Unit,
    drag: SongDragCallbacks,
    onOpenSetup: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier) {
        // Library, filling the top.
        LibraryPane(state.library, actions, onChangeFolder, drag, Modifier.fillMaxWidth().weight(1f))
        Spacer(Modifier.height(6.dp))
        // Master / cue gain.
        Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
            Caption("MASTER", Modifier.width(48.dp))
            Fader(state.masterGain, actions::setMasterGain, false, Modifier.weight(1f).fillMaxHeight(), 0f, 0,
                trackThickness = 12.dp, handleThickness = 22.dp, contentDescription = "master gain")
            Spacer(Modifier.width(12.dp))
            Canvas(Modifier.size(14.dp)) { headphonesIcon(Mono.grey) }
            Spacer(Modifier.width(4.dp))
            Caption("CUE", Modifier.width(26.dp))
            Fader(state.cueGain, actions::setCueGain, false, Modifier.weight(1f).fillMaxHeight(), 0f, 0,
                trackThickness = 12.dp, handleThickness = 22.dp, contentDescription = "cue gain")
        }
        Spacer(Modifier.height(4.dp))
        // Crossfader.
        val norm = (state.crossfader + 1f) / 2f
        Fader(
            norm, { actions.setCrossfader(it * 2f - 1f) }, false, Modifier.fillMaxWidth().height(44.dp),
            markers = 11, centreDetent = true,
            trackThickness = 18.dp, handleThickness = 36.dp, contentDescription = "crossfader",
        )
        Spacer(Modifier.height(4.dp))
        // Status line (long press opens setup).
        StatusLine(state.status, state.library, onOpenSetup, Modifier.fillMaxWidth().height(20.dp))
    }
}

@Composable
private fun StatusLine(status: StatusUi, library: LibraryUi, onOpenSetup: () -> Unit, modifier: Modifier) {
    // Keyed on `Unit` below, so the gesture must read the *current* callback, not the first.
    val open by rememberUpdatedState(onOpenSetup)
    Row(modifier.pointerInput(Unit) { detectTapGestures(onLongPress = { open() }) }, verticalAlignment = Alignment.CenterVertically) {
        // A non-null controller name counts as connected. It chooses both the filled or outlined
        // dot and the white or grey text colour.
        val connected = status.controllerName != null
        Canvas(Modifier.size(7.dp)) {
            // A stroke is centred on its radius, so pulling the radius in by half the stroke width
            // keeps the outline inside the 7dp canvas.
            if (connected) drawCircle(Mono.white)
            else drawCircle(Mono.grey, radius = size.minDimension / 2 - 1.dp.toPx() / 2, style = Stroke(1.dp.toPx()))
        }
        Spacer(Modifier.width(5.dp))
        // A status message, when present, takes over the line.
        val notice = status.message
        if (notice != null) {
            BasicText(
                text = notice.uppercase(),
                style = Mono.label(9.sp, Mono.black, FontWeight.Bold),
                modifier = Modifier.weight(1f).background(Mono.white).padding(horizontal = 4.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        } else {
            // The controller name and audio mode always appear. The scanning, analysis and xrun
            // entries are added only when active or above zero, for example "NO CONTROLLER  ·
            // <mode>  ·  ANALYSING 3". Overflow is ellipsised on one line.
            val parts = buildList {
                add(status.controllerName?.uppercase() ?: "NO CONTROLLER")
                add(audioModeLabel(status.audioMode))
                if (library.scanning) add("SCANNING")
                if (status.analysisQueue > 0) add("ANALYSING ${status.analysisQueue}")
                if (status.xruns > 0) add("XRUN ${status.xruns}")
            }
            BasicText(
                text = parts.joinToString("  ·  "),
                style = Mono.label(9.sp, if (connected) Mono.white else Mono.grey, FontWeight.Medium),
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(6.dp))
        // The text before this caption takes the weighted space, so the caption keeps its natural
        // width and stays visible at the right edge.
        Caption("HOLD FOR SETUP", color = Mono.dim, size = 8.sp)
    }
}

/** First-run screen: choose the music folder. */
@Composable
fun FirstRunScreen(onPickFolder: () -> Unit) {
    // A weighted branding column on the left and a fixed 320dp column of steps and the button on
    // the right, centred vertically.
    Box(
        Modifier
            .fillMaxSize()
            .background(Mono.black)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 40.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The app mark.
                Canvas(Modifier.size(150.dp, 52.dp)) { monoMark() }
                Spacer(Modifier.height(18.dp))
                BasicText(
                    text = "MONO",
                    style = Mono.label(40.sp, Mono.white, FontWeight.Bold).copy(letterSpacing = 0.32.em),
                    modifier = Modifier.offset(x = (-6).dp),
                )
                Spacer(Modifier.height(6.dp))
                BasicText(
                    "Two decks on your phone.\nPlug in the DJ2GO2 Touch, or play by touch.",
                    style = Mono.text(13.sp, Mono.grey),
                )
            }
            Spacer(Modifier.width(32.dp))
            Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Step("1", "Choose the folder with your music. Subfolders show up as folders.")
                Step("2", "Put one-shots in a subfolder named Samples for the sampler pads.")
                Step("3", "Connect the controller with a USB-C OTG adapter. Nothing to map.")
                Spacer(Modifier.height(6.dp))
                HwButton(Modifier.fillMaxWidth().height(56.dp), true, label = "CHOOSE MUSIC FOLDER",
                    labelSize = 13.sp, onPress = onPickFolder)
            }
        }
    }
}

@Composable
private fun Step(n: String, text: String) {
    // Step number in a fixed-width column, then its text.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 22dp number column lines up the start of every step's text.
        BasicText(n, Modifier.width(22.dp), style = Mono.digits(13.sp, Mono.white, FontWeight.Bold))
        BasicText(text, style = Mono.text(13.sp, Mono.white))
    }
}

/** The app mark: two platters joined by a crossfader. */
private fun DrawScope.monoMark() {
    // With a 150x52dp canvas at density 1: stroke 2, r 24, cy 26, lx 26, rx 124. Each platter's
    // outer edge then runs from 1 to 51, inside the height.
    val stroke = 2.dp.toPx()
    val r = size.height / 2 - stroke // platters fill the height
    val cy = size.height / 2
    // Each centre is inset by r plus the stroke from its side, so the outline never crosses the
    // left or right edge.
    val lx = r + stroke
    val rx = size.width - r - stroke
    for (cx in listOf(lx, rx)) {
        drawCircle(Mono.white, r, Offset(cx, cy), style = Stroke(stroke))
        // A filled hub at 18% of the platter radius.
        drawCircle(Mono.white, r * 0.18f, Offset(cx, cy))
    }
    // In the 52dp example, fy = 26 + 13.2 = 39.2.
    val fy = cy + r * 0.55f          // crossfader line, below the platter centres
    // The line starts and ends 6dp clear of each platter's radius; in the example it runs from x
    // 56 to x 94.
    drawLine(
        Mono.grey,
        Offset(lx + r + 6.dp.toPx(), fy),
        Offset(rx - r - 6.dp.toPx(), fy),
        strokeWidth = 1.dp.toPx(),
    )
    val cap = 6.dp.toPx()
    // The handle is cap wide and centred on the canvas, 10dp tall and centred on fy; in the
    // example it spans x 72 to 78 and y 34.2 to 44.2.
    drawRect(Mono.white, Offset(size.width / 2 - cap / 2, fy - 5.dp.toPx()), Size(cap, 10.dp.toPx()))
}
