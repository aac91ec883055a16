/*
 * Renders the music library browser and reports taps and drags back to the app. LibraryPane reads
 * LibraryUi: with no root folder it shows a prompt whose button calls onChangeFolder; otherwise it
 * lays out FolderList and SongList side by side. Each list draws rows from LibraryUi, highlights
 * the selected index, and on a tap first moves focus to its own list through DjActions, then
 * selects the row; a folder row with sub-folders also opens or closes. KeepSelectionVisible
 * scrolls each list whenever the selected index or list size changes. Song rows forward drag
 * start, move, drop and cancel to the optional SongDragCallbacks, and DragGhost is a separate card
 * that callers place themselves.
 */
package dj.mono.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dj.mono.core.DjActions
import dj.mono.core.LibraryFocus
import dj.mono.core.LibraryUi
import dj.mono.core.SongRow
import kotlinx.coroutines.flow.first

// ── Library browser ───────────────────────────────────────────────────────────
//
// A folder list (40%) and a song list (60%) side by side, each in an outlined
// pane; the focused list gets the heavier white border, and the selected row
// is filled white. Song rows show the title, and below it the artist on the
// left with BPM and duration on the right. Song rows are drag sources.

/** Folder-list row height. */
private val FOLDER_ROW = 32.dp

/** Song-list row height: title plus a second line. */
private val SONG_ROW = 34.dp

/**
 * @param onChangeFolder called by the button shown while no music folder is set.
 */
@Composable
fun LibraryPane(
    lib: LibraryUi,
    actions: DjActions,
    onChangeFolder: () -> Unit,
    drag: SongDragCallbacks?,
    modifier: Modifier = Modifier,
) {
    // When rootSet is false, only the prompt is composed, and the early return below skips both
    // lists.
    if (!lib.rootSet) {
        // No music folder yet: prompt the user to choose one.
        Column(
            modifier = modifier.outlined(focused = false),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Caption("NO MUSIC FOLDER YET", size = 10.sp)
            Spacer(Modifier.height(10.dp))
            HwButton(
                label = "CHOOSE MUSIC FOLDER",
                onTap = onChangeFolder,
                modifier = Modifier.width(200.dp).height(48.dp),
                labelSize = 11.sp,
            )
        }
        return
    }
    Row(modifier = modifier) {
        // The weights split the width left after the gap spacer; for example, 1000 px with a 10 px
        // gap gives 396 px for folders and 594 px for songs.
        FolderList(lib, actions, Modifier.weight(0.4f).fillMaxHeight())
        Spacer(Modifier.width(Mono.gap))
        SongList(lib, actions, drag, Modifier.weight(0.6f).fillMaxHeight())
    }
}

/** Outlined pane: a hairline border, thicker and white when the pane has
 *  focus, drawn inside the bounds via an inset rect. */
private fun Modifier.outlined(focused: Boolean): Modifier = drawBehind {
    // The stroke width and colour both depend on focus, so the focused pane gets a thicker, white
    // outline.
    val w = if (focused) Mono.focus else Mono.hair
    val line = if (focused) Mono.white else Mono.line
    // A Stroke is centred on the rect edge, so the rect is inset by half the width and shrunk by
    // the full width; with w = 2 px on a 100 px box, the rect starts at 1 and is 98 wide, and the
    // stroke covers 0 to 100 exactly.
    drawRect(
        color = line,
        topLeft = Offset(w.toPx() / 2f, w.toPx() / 2f),
        size = Size(size.width - w.toPx(), size.height - w.toPx()),
        style = Stroke(width = w.toPx()),
    )
}

@Composable
private fun FolderList(lib: LibraryUi, actions: DjActions, modifier: Modifier) {
    val focused = lib.focus == LibraryFocus.FOLDERS
    // The remembered scroll state lives across recompositions, so KeepSelectionVisible scrolls the
    // same list the user sees.
    val state = rememberLazyListState()
    KeepSelectionVisible(state, lib.selectedFolder, lib.folders.size)
    // These wrappers let the click handlers read the newest actions and focus at the moment of the
    // tap, not the values from when the lambda was built.
    val act = rememberUpdatedState(actions)
    val focusNow = rememberUpdatedState(lib.focus)

    // The padding equals the border width, so the rows and their white selection fill sit inside
    // the drawn outline and don't paint over it.
    Box(modifier.outlined(focused).padding(if (focused) Mono.focus else Mono.hair)) {
        LazyColumn(Modifier.fillMaxSize(), state) {
            itemsIndexed(lib.folders) { i, f ->
                val sel = i == lib.selectedFolder
                // Active folder: hatched background behind the row, and a dot.
                Box(if (sel) Modifier.background(Mono.white) else Modifier) {
                    if (f.active) Hatch(Modifier.matchParentSize(), Mono.line)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(FOLDER_ROW)
                            // Tap focuses the folder list, selects the folder and opens or closes it.
                            .pointerInput(i, f) { folderRowTapGestures(i, f, focusNow, act) }
                            .padding(start = 8.dp + 12.dp * f.depth, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (f.hasChildren) Canvas(Modifier.size(8.dp),
                            onDraw = FolderChevronDraw(if (sel) Mono.black else Mono.white, f))
                        // The name takes all the space left by the weight and ellipsizes on one line,
                        // so the dot and count stay visible for long names.
                        BasicText(
                            f.name,
                            style = Mono.text(12.sp, if (sel) Mono.black else Mono.white,
                                if (sel) FontWeight.Bold else FontWeight.Normal),
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )
                        if (f.active) BasicText(
                            "•",
                            style = Mono.text(12.sp, if (sel) Mono.black else Mono.white),
                        )
                        // The count uses smaller text and is grey unless the row is selected, where
                        // everything turns black on the white fill.
                        BasicText(
                            f.count.toString(),
                            style = Mono.text(10.sp, if (sel) Mono.black else Mono.grey),
                        )
                    }
                }
            }
        }
        // An empty list shows a centred caption over the empty LazyColumn, and the scanning flag
        // chooses which text appears.
        if (lib.folders.isEmpty()) {
            Caption(if (lib.scanning) "SCANNING…" else "NO FOLDERS",
                Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun SongList(lib: LibraryUi, actions: DjActions, drag: SongDragCallbacks?, modifier: Modifier) {
    val focused = lib.focus == LibraryFocus.SONGS
    val state = rememberLazyListState()
    KeepSelectionVisible(state, lib.selectedSong, lib.songs.size)
    val act by rememberUpdatedState(actions)
    val focusNow by rememberUpdatedState(lib.focus)
    // The drag callbacks are read at drag time; when they are null, dragging a song does nothing.
    val dragCb by rememberUpdatedState(drag)
    Box(modifier.outlined(focused).padding(if (focused) Mono.focus else Mono.hair)) {
        LazyColumn(Modifier.fillMaxSize(), state) {
            itemsIndexed(lib.songs) { i, s ->
                val sel = i == lib.selectedSong
                // A long press selects the song and starts a drag with the row index, title and
                // root position of the finger; the drag then moves and drops or cancels.
                var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .onGloballyPositioned { coords = it }
                        .pointerInput(i) {
                            var at = Offset.Zero
                            detectDragGesturesAfterLongPress(
                                onDragStart = { p ->
                                    selectSong(focusNow, act, i)
                                    at = coords?.localToRoot(p) ?: p
                                    dragCb?.onStart(i, s.title, at)
                                },
                                onDrag = { _, d -> at += d; dragCb?.onMove(at) },
                                onDragEnd = { dragCb?.onDrop() },
                                onDragCancel = { dragCb?.onCancel() },
                            )
                        }
                        // Tap focuses the song list and selects the song.
                        .clickable {
                            // This passes the focus value at click time, which selectSong uses to
                            // decide whether a focus switch is needed.
                            selectSong(focusNow, act, i)
                        },
                ) {
                    SongRowView(
                        song = s,
                        selected = sel,
                        modifier = Modifier,
                    )
                }
            }
        }
        if (lib.songs.isEmpty()) Caption(
            if (lib.scanning) "SCANNING…" else "NO SONGS IN THIS FOLDER",
            Modifier.align(Alignment.Center),
        )
    }
}

/**
 * Selecting a song while the folder list has focus first moves focus to the
 * song list, then selects the row.
 */
private fun selectSong(focusNow: LibraryFocus, act: DjActions, i: Int) {
    // Focus only moves when the song list lacks it; then the row is selected, in that order.
    if (focusNow != LibraryFocus.SONGS) act.browseToggleFocus()
    act.browseSelectSong(i)
}

/**
 * A song row: title on top, artist below it on the left; BPM and duration
 * on the right. The selected row is filled white.
 */
@Composable
private fun SongRowView(song: SongRow, selected: Boolean, modifier: Modifier) {
        // A selected row draws both lines black on white; otherwise the title is white and the
        // secondary text is grey.
        val fg = if (selected) Mono.black else Mono.white
        val sub = if (selected) Mono.black else Mono.grey
        Row(
            modifier
                .fillMaxWidth()
                .height(SONG_ROW)
                .then(if (selected) Modifier.background(Mono.white) else Modifier)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                BasicText(
                    song.title,
                    style = Mono.text(12.sp, fg, if (selected) FontWeight.Bold else FontWeight.Normal),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A blank artist drops the second line, leaving the title alone, centred
                // vertically in the row.
                if (song.artist.isNotBlank()) {
                    BasicText(
                        song.artist,
                        style = Mono.text(10.sp, sub),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // Right column: BPM up top, duration below, each right-aligned.
            Column(horizontalAlignment = Alignment.End) {
                // A null or non-positive bpm shows an empty string, so the right column keeps its
                // place; otherwise the value goes to formatFixed with 1.
                BasicText(
                    song.bpm?.takeIf { it > 0.0 }?.let { formatFixed(it, 1) } ?: "",
                    style = Mono.digits(10.sp, fg).copy(textAlign = TextAlign.End),
                    maxLines = 1,
                )
                // A missing duration also shows an empty string instead of a placeholder.
                BasicText(
                    song.durationSec?.let { formatTime(it) } ?: "",
                    style = Mono.digits(10.sp, sub).copy(textAlign = TextAlign.End),
                    maxLines = 1,
                )
            }
        }
}

/**
 * Scroll (at most one step) so `index` is fully inside a list's visible
 * window, so the list follows the selection.
 */
@Composable
private fun KeepSelectionVisible(state: LazyListState, index: Int, size: Int) {
    // The effect is keyed on index and size, so a new selection or a changed list restarts it and
    // cancels any wait still pending.
    LaunchedEffect(index, size) {
        // An empty list has nothing to scroll to, and the clamp below would fail with a range of 0
        // to -1.
        if (size == 0) return@LaunchedEffect
        // An out-of-range selection is clamped to a real row; for example, index 12 with size 10
        // targets row 9, and -1 targets row 0.
        val target = index.coerceIn(0, size - 1)
        // Wait for a layout that has visible items.
        val info = snapshotFlow { state.layoutInfo }
            .first { li -> li.visibleItemsInfo.isNotEmpty() }
        // The info comes from the first layout pass that placed at least one item, so
        // visible.first() and visible.last() below cannot throw.
        val visible = info.visibleItemsInfo
        // Fully visible items only; partially clipped rows count as off-screen.
        val fullStart = info.viewportStartOffset
        val fullEnd = info.viewportEndOffset
        // A row counts only if both its top and bottom lie inside the viewport.
        val full = visible.filter { it.offset >= fullStart && it.offset + it.size <= fullEnd }
        // When no row fits fully, such as in a viewport shorter than one row, the partly visible
        // rows are used for the bounds.
        val first = (full.firstOrNull() ?: visible.first()).index
        val last = (full.lastOrNull() ?: visible.last()).index
        when {
            // For a target above the window, it becomes the first row.
            target < first -> state.scrollToItem(target, 0)
            // For a target below the window, the scroll keeps the window's row count and ends it
            // at the target; for example, with rows 5 to 14 fully visible and target 20, it
            // scrolls to 11, so rows 11 to 20 show, and the lower bound of 0 stops a negative
            // index.
            target > last -> state.scrollToItem((target - (last - first)).coerceAtLeast(0), 0)
            else -> {}
        }
    }
}

/**
 * The drag ghost: a white card showing the dragged song's title and a hint.
 * Positioning is up to the caller.
 */
@Composable
fun DragGhost(title: String, hint: String, modifier: Modifier = Modifier, width: Dp = 220.dp) {
    // The card has a fixed width, 220 dp by default, so long titles ellipsize instead of widening
    // it.
    Column(
        modifier
            .width(width)
            .background(Mono.white)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // The title is bold black on one line, and the hint below uses the smaller label style.
        BasicText(title, style = Mono.text(12.sp, Mono.black, FontWeight.Bold),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        BasicText(hint, style = Mono.label(9.sp, Mono.black),
            maxLines = 1)
    }
}
