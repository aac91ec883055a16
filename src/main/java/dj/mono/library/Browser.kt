/*
 * Builds a folder tree from each track's folder path, flattens the expanded part of it into the
 * visible node list and display rows, and tracks a selected folder plus a selected song within it.
 * setTracks rebuilds and sorts the whole tree, collects up to 8 sample tracks, then calls
 * rebuildRows and restores the selection by the old folder path and track uri. expandedPaths is
 * kept across rebuilds, so expansion survives track updates. Song bounds depend on the selected
 * folder, so the folder must be set before the song.
 */
package dj.mono.library

import dj.mono.core.FolderRow
import dj.mono.core.LibraryFocus

/** Flattened folder hierarchy. After a track update the selection is restored by path and uri. */
class Browser {
    /**
     * The path is normalized and absolute, and the root has depth 0.
     */
    private class Node(val path: String, val name: String, val depth: Int) {
        val children = ArrayList<Node>()
        val songs = ArrayList<Track>()
    }

    private var root = Node("/", "", 0)
    /**
     * Keyed by path, not by node, so it outlives tree rebuilds; stale paths stay and apply again
     * if the folder reappears.
     */
    private val expandedPaths = mutableSetOf("/")
    private var visible: List<Node> = listOf(root)
    private var rows: List<FolderRow> = emptyList()
    private var samples: List<Track> = emptyList()

    var selectedFolder = 0
        set(value) {
            // Clamps to 0 when there are no visible rows.
            val v = value.coerceIn(0, (visible.size - 1).coerceAtLeast(0))
            // Moving to another folder starts its song list from the top
            if (v != field) selectedSong = 0
            field = v
        }
    var selectedSong = 0
        set(v) { field = v.coerceIn(0, (songRows().size - 1).coerceAtLeast(0)) }
    /** Name shown on the browser's root row. */
    var rootName: String = "Music"
        set(v) { field = v; rebuildRows() }
    var focus = LibraryFocus.FOLDERS

    init { rebuildRows() }

    fun setTracks(tracks: List<Track>) {
        val oldFolder = visible.getOrNull(selectedFolder)?.path
        val oldTrack = selectedTrack()?.uri
        val nextRoot = Node("/", "", 0)
        val byPath = hashMapOf("/" to nextRoot)
        // nodeFor creates any missing ancestors on the way.
        for (t in tracks) nodeFor(normalizePath(t.folderPath), byPath).songs.add(t)
        // Names are compared case-insensitively first, and ties such as "a" and "A" are broken
        // case-sensitively so the order stays deterministic.
        val folderComparator = compareBy<Node, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
            .thenBy { it.name }
        val songComparator = compareBy<Track, String>(String.CASE_INSENSITIVE_ORDER) { it.title }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.artist }
            .thenBy { it.fileName }
        for (n in byPath.values) {
            n.children.sortWith(folderComparator)
            n.songs.sortWith(songComparator)
        }
        root = nextRoot
        // Takes folders named Samples in any case and at any depth, sorts their tracks by file
        // name, and keeps the first 8.
        samples = byPath.values
            .filter { it.name.equals("Samples", ignoreCase = true) }
            .flatMap { it.songs }
            .sortedWith(compareBy<Track, String>(String.CASE_INSENSITIVE_ORDER) { it.fileName }
                .thenBy { it.fileName })
            .take(8)
        rebuildRows()
        // If the old folder path is gone, the result is -1, which becomes 0 (the root).
        selectedFolder = visible.indexOfFirst { it.path == oldFolder }.coerceAtLeast(0)
        selectedSong = songRows().indexOfFirst { it.uri == oldTrack }.let { if (it >= 0) it else 0 }
        // When the old folder vanished and the root was chosen, a uri match found among the root's
        // songs is discarded.
        if (visible[selectedFolder].path != oldFolder) selectedSong = 0
    }

    // The active row is the folder whose songs the song list shows.
    fun folderRows(): List<FolderRow> = rows.mapIndexed { i, r -> if (i == selectedFolder) r.copy(active = true) else r }
    fun songRows(): List<Track> = visible.getOrNull(selectedFolder)?.songs ?: emptyList()
    fun selectedTrack(): Track? = songRows().getOrNull(selectedSong)
    fun samples(): List<Track> = samples

    fun scroll(delta: Int) {
        when (focus) {
            // Adds in Long so a huge delta cannot overflow Int; the setter then clamps the upper
            // end.
            LibraryFocus.FOLDERS -> selectedFolder = (selectedFolder.toLong() + delta).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
            LibraryFocus.SONGS -> selectedSong = (selectedSong.toLong() + delta).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        }
    }

    fun toggleFocus() { focus = if (focus == LibraryFocus.FOLDERS) LibraryFocus.SONGS else LibraryFocus.FOLDERS }

    fun toggleExpand() {
        if (focus != LibraryFocus.FOLDERS) return
        val node = visible.getOrNull(selectedFolder) ?: return
        // Leaf folders can't be toggled.
        if (node.children.isEmpty()) return
        // remove returns false when the path is absent, in which case it is added, so this
        // toggles.
        if (!expandedPaths.remove(node.path)) expandedPaths.add(node.path)
        rebuildRows()
    }

    /**
     * Example "/a/b": slash=2, so the parent is "/a"; for "/a", slash=0, so the parent is "/"; "b"
     * then gets depth 2.
     */
    private fun nodeFor(path: String, byPath: HashMap<String, Node>): Node {
        byPath[path]?.let { return it }
        val slash = path.lastIndexOf('/')
        val parent = nodeFor(if (slash <= 0) "/" else path.substring(0, slash), byPath)
        val n = Node(path, path.substring(slash + 1), parent.depth + 1)
        parent.children.add(n); byPath[path] = n
        return n
    }

    /**
     * Pre-order walk that descends only into expanded nodes; visible and rows stay index-aligned.
     */
    private fun rebuildRows() {
        val out = mutableListOf<Node>()
        fun walk(n: Node) {
            out.add(n)
            if (expandedPaths.contains(n.path)) n.children.forEach(::walk)
        }
        walk(root)
        visible = out
        rows = out.map { n ->
            FolderRow(
                if (n === root) rootName else n.name,
                n.depth, n.children.isNotEmpty(),
                n.children.isNotEmpty() && expandedPaths.contains(n.path), count = n.songs.size,
            )
        }
    }

    /**
     * Example: "a//b/" becomes "/a/b", while "" or "/" becomes "/".
     */
    private fun normalizePath(p: String): String =
        p.split('/').filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.joinToString("/", prefix = "/") ?: "/"
}
