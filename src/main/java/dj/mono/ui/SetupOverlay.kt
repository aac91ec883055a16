/*
 * Builds the full-screen setup and diagnostics screen in Compose. It reads everything it shows
 * from one StatusUi snapshot, and it writes settings back only through SetupActions and the two
 * callbacks. The body is a header row above three columns: a MIDI log, audio routing and health,
 * and settings. Each column uses the private Section frame, and InfoLine and Toggle supply the
 * repeated rows. A toggle does not keep its own state: it writes the opposite of the current
 * status value, and its box redraws only after a new status reports the change.
 */
package dj.mono.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dj.mono.core.AudioMode
import dj.mono.core.SetupActions
import dj.mono.core.StatusUi

/** Plain-language label for the resolved routing mode. */
fun audioModeLabel(mode: AudioMode): String = when (mode) {
    // The when has no else branch, so a new AudioMode value will not compile until it gets a label
    // here.
    AudioMode.FOUR_CHANNEL -> "USB 4CH"
    AudioMode.TWO_DEVICES -> "USB + PHONES"
    AudioMode.SPLIT_CUE -> "SPLIT CUE"
    AudioMode.PHONE -> "PHONE OUT"
    AudioMode.NONE -> "NO AUDIO"
}

/**
 * Gives the one-sentence explanation shown under the MODE line in the AUDIO section, with one
 * branch per mode just like the label above.
 */
private fun audioModeDetail(mode: AudioMode): String = when (mode) {
    AudioMode.FOUR_CHANNEL -> "Controller sound card: master on outputs 1-2, headphones on 3-4."
    AudioMode.TWO_DEVICES -> "Master on the controller, headphones on the phone's jack."
    AudioMode.SPLIT_CUE -> "One stereo output: left ear = cue, right ear = master."
    AudioMode.PHONE -> "Master on the phone's speaker or jack. No headphone cue."
    AudioMode.NONE -> "No output stream is open."
}

/**
 * Full-screen setup + diagnostics: controller identity, routing mode, xrun
 * counter, analysis queue, output devices and a live MIDI log. Also holds the
 * split-cue / fader-invert toggles and the music folder / rescan buttons.
 */
@Composable
fun SetupOverlay(
    status: StatusUi,
    setup: SetupActions,
    onChangeFolder: () -> Unit,
    onClose: () -> Unit,
) {
    // The overlay is modal: back closes it, and taps never reach the slab
    // below.
    BackHandler(onBack = onClose)
    // Modifier order matters here: background and pointerInput come before padding, so the black
    // fill and the tap-swallowing area both reach the screen edges, padding included.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Mono.black)
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText("SETUP + DIAGNOSTICS", style = Mono.label(13.sp, Mono.white, FontWeight.Bold))
            // The weighted spacer takes all the free width and pushes CLOSE to the right edge.
            Spacer(Modifier.weight(1f))
            HwButton(
                modifier = Modifier.width(110.dp).height(40.dp),
                label = "CLOSE",
                onPress = onClose,
            )
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the three columns all the height left after the 40dp header and the 8dp
        // gap.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // MIDI log.
            Section("MIDI IN / OUT  ·  NEWEST LAST", Modifier.weight(1f).fillMaxHeight()) {
                // The list state is remembered, so the scroll position survives recomposition
                // between log updates.
                val listState = rememberLazyListState()
                // Re-snap on every new entry and when the last entry changes
                // in place.
                LaunchedEffect(status.midiLog.size, status.midiLog.lastOrNull()) {
                    // lastIndex is -1 on an empty log, so the scroll is skipped in that case.
                    if (status.midiLog.isNotEmpty()) {
                        listState.scrollToItem(status.midiLog.lastIndex)
                    }
                }
                // The caption sits above the LazyColumn, which is still composed but has no rows.
                if (status.midiLog.isEmpty()) {
                    Caption("NO MIDI YET. MOVE A CONTROL ON THE DJ2GO2.")
                }
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    items(status.midiLog) { entry ->
                        BasicText(
                            entry,
                            style = Mono.digits(11.sp, Mono.white),
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Audio devices + routing + health.
            Section("AUDIO", Modifier.weight(1f).fillMaxHeight()) {
                // A null controller name is shown as "not connected" instead of an empty value.
                InfoLine("CONTROLLER", status.controllerName ?: "not connected")
                InfoLine("MODE", audioModeLabel(status.audioMode))
                BasicText(audioModeDetail(status.audioMode), style = Mono.text(10.sp, Mono.grey))
                InfoLine("XRUNS", status.xruns.toString())
                InfoLine("ANALYSIS QUEUE", status.analysisQueue.toString())
                Spacer(Modifier.height(6.dp))
                Caption("OUTPUT DEVICES  ·  ID TYPE NAME CHANNELS")
                // weight(1f) is allowed because Section's content column fills its parent, so the
                // device list takes whatever height the info lines leave.
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    if (status.audioDevices.isEmpty()) {
                        item { }
                    }
                    items(status.audioDevices) { dev ->
                        BasicText(
                            dev,
                            style = Mono.digits(10.sp, Mono.grey),
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Toggles + library.
            Section("SETTINGS", Modifier.width(230.dp).fillMaxHeight()) {
                // The new value is the negation of status.splitCue as read at composition, so two
                // fast taps before the status refreshes both write the same value.
                Toggle(
                    name = "SPLIT CUE",
                    detail = "No controller: headphones left = cue, right = master.",
                    on = status.splitCue,
                    onToggle = { setup.setSplitCue(!status.splitCue) },
                )
                Toggle(
                    name = "INVERT PITCH FADER",
                    detail = "Fader up = faster.",
                    on = status.pitchInverted,
                    onToggle = { setup.setPitchInverted(!status.pitchInverted) },
                )
                // The weighted spacer pushes both buttons to the bottom of the 230dp settings
                // column.
                Spacer(Modifier.weight(1f))
                HwButton(
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    label = "CHANGE MUSIC FOLDER",
                    labelSize = 11.sp,
                    onPress = onChangeFolder,
                )
                Spacer(Modifier.height(6.dp))
                HwButton(
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    label = "RESCAN LIBRARY",
                    labelSize = 11.sp,
                    onPress = { setup.rescanLibrary() },
                )
            }
        }
    }
}

/**
 * Lays out a column as a caption, a 1dp rule and a 4dp-spaced content column. The content column
 * fills the rest of the section, so its children can use weight.
 */
@Composable
private fun Section(title: String, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = modifier) {
        Caption(title)
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Mono.line))
        Spacer(Modifier.height(6.dp))
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * Shows one label-value row. The fixed 110dp name column lines up the values across rows, and a
 * long value is cut to one line with an ellipsis.
 */
@Composable
private fun InfoLine(name: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(name, style = Mono.label(9.sp, Mono.grey), modifier = Modifier.width(110.dp))
        BasicText(
            value,
            style = Mono.digits(11.sp, Mono.white),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws a checkbox row with its name and detail, and the whole 48dp-high row responds to a tap.
 */
@Composable
private fun Toggle(name: String, detail: String, on: Boolean, onToggle: () -> Unit) {
    // The pointerInput key is `on`, so the detector restarts when the state flips and picks up the
    // current onToggle. With a constant key, the handler would keep an old lambda that negates an
    // old status value.
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp)
            .pointerInput(on) { detectTapGestures(onTap = { onToggle() }) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(22.dp)) {
            // Outline stroke width in pixels, 1.5dp.
            val s = Mono.Stroke.toPx()
            // When on, the box is a filled white rounded square with a black check mark cut into
            // it.
            if (on) {
                drawRoundRect(Mono.white, cornerRadius = CornerRadius(2.dp.toPx()))
                // The check mark is two segments that share the point at (42%, 72%): a short one
                // down from (22%, 52%), then a long one up to (78%, 30%). In a 22dp box these
                // points are about (4.8, 11.4), (9.2, 15.8) and (17.2, 6.6) dp.
                drawLine(Mono.black, Offset(size.width * 0.22f, size.height * 0.52f),
                    Offset(size.width * 0.42f, size.height * 0.72f), strokeWidth = 2.dp.toPx())
                drawLine(Mono.black, Offset(size.width * 0.42f, size.height * 0.72f),
                    Offset(size.width * 0.78f, size.height * 0.30f), strokeWidth = 2.dp.toPx())
            } else {
                // A stroke is centred on its path, so the rectangle is inset by half the stroke
                // and shrunk by a full stroke to keep the line inside the canvas. At 22dp with s =
                // 1.5dp, that gives a 20.5dp square starting at 0.75dp.
                drawRoundRect(
                    Mono.white, topLeft = Offset(s / 2, s / 2),
                    size = Size(size.width - s, size.height - s),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                    style = Stroke(s),
                )
            }
        }
        // A 10dp gap separates the box from the text column.
        Spacer(Modifier.width(10.dp))
        Column {
            BasicText(name, style = Mono.label(11.sp, Mono.white, FontWeight.Bold))
            // The detail text may wrap to a second line, which still fits within the 48dp row
            // height at 10sp.
            BasicText(detail, style = Mono.text(10.sp, Mono.grey), maxLines = 2)
        }
    }
}
