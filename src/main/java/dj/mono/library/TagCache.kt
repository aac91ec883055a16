/*
 * Holds track tags in a synchronized map that is loaded once from a tab-separated file; put stores
 * cleaned values, and save rewrites the whole file through a temporary file, but only after a
 * change.
 */
package dj.mono.library

import java.io.File

/**
 * Small text cache of track metadata.
 *
 * File format: one track per line,
 *   cache-key<TAB>title<TAB>artist<TAB>durationSec(blank if unknown)
 */
class TagCache(private val file: File) {
    private val map = HashMap<String, Tags>()
    /**
     * Set only when put changes an entry, and cleared only after save finishes.
     */
    private var dirty = false

    init {
        try {
            if (file.isFile) {
                file.forEachLine { line ->
                    parse(line)?.let { (k, v) -> map[k] = v }
                }
            }
        } catch (_: Exception) { /* a broken cache is just dropped */ }
    }

    @Synchronized
    fun get(key: String): Tags? = map[clean(key)]

    @Synchronized
    fun put(key: String, tags: Tags) {
        val k = clean(key)
        val t = Tags(
            title = clean(tags.title),
            artist = clean(tags.artist),
            durationSec = tags.durationSec?.takeIf { it.isFinite() && it >= 0.0 }
        )
        // Data-class equality compares all three fields, so putting identical tags leaves dirty
        // false and avoids a rewrite.
        if (map[k] != t) {
            map[k] = t
            dirty = true
        }
    }

    @Synchronized
    fun save() {
        if (!dirty) return
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.bufferedWriter().use { w ->
                for ((k, t) in map) {
                    w.append(k).append('\t')
                    w.append(t.title).append('\t')
                    w.append(t.artist).append('\t')
                    w.append(t.durationSec?.toString() ?: "").append('\n')
                }
            }
            // If renaming over the old file fails, the old file is deleted and the rename is
            // retried; a second failure or an exception leaves dirty set, so a later save tries
            // again.
            if (!tmp.renameTo(file)) {
                file.delete()
                if (!tmp.renameTo(file)) return
            }
            dirty = false
        } catch (_: Exception) { /* best effort */ }
    }

    private fun parse(line: String): Pair<String, Tags>? {
        val f = line.split('\t')
        // For "k\tT\tA\t", split gives four fields with f[3] empty, so the duration is null; lines
        // with any other field count are skipped.
        if (f.size != 4 || f[0].isEmpty()) return null
        val d = f[3].toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
        return f[0] to Tags(f[1], f[2], d)
    }

    // Tabs and line breaks become spaces so each entry stays on one tab-separated line.
    private fun clean(s: String): String =
        if (s.none { it == '\t' || it == '\n' || it == '\r' }) s
        else s.map { if (it == '\t' || it == '\n' || it == '\r') ' ' else it }.joinToString("")
}

/**
 * The values shown for one track: trimmed, non-empty tag values win,
 * the track's current title/artist are the fallback.
 */
fun tagsFor(track: Track, tagTitle: String?, tagArtist: String?, durationMs: Long?): Tags = Tags(
    title = tagTitle?.trim()?.takeIf { it.isNotEmpty() } ?: track.title,
    artist = tagArtist?.trim()?.takeIf { it.isNotEmpty() } ?: track.artist,
    durationSec = durationMs?.takeIf { it >= 0 }?.let { it / 1000.0 }
)
