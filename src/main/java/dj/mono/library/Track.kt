/*
 * Describes one audio file by its location, size and modification time, plus mutable tag and beat
 * fields.
 */
package dj.mono.library

/**
 * Title and artist default to the "Artist - Title" split of fileName.
 */
data class Track(
    val uri: String,
    val folderPath: String,
    val fileName: String,
    val sizeBytes: Long,
    val modifiedMs: Long,
    var title: String = titleArtistFromFileName(fileName).first,
    var artist: String = titleArtistFromFileName(fileName).second,
    var durationSec: Double? = null,
    var bpm: Double? = null,
    var firstBeatSec: Double? = null
) {
    /** Cache key built from the current uri, size and modification time. */
    val cacheKey: String get() = "$uri|$sizeBytes|$modifiedMs"
}

/*
 * Recognizes audio files by their extension and derives a default title and artist from a file
 * name.
 */
val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus")

fun isAudioFileName(name: String): Boolean {
    if (name.startsWith(".")) return false
    val dot = name.lastIndexOf('.')
    // A name without a dot has no extension; "song.MP3" passes because the extension is
    // lowercased.
    if (dot <= 0) return false
    val ext = name.substring(dot + 1).lowercase()
    return ext in AUDIO_EXTENSIONS
}

/**
 * Title/artist defaults from file names like "Artist - Title.mp3".
 */
fun titleArtistFromFileName(fileName: String): Pair<String, String> {
    val dot = fileName.lastIndexOf('.')
    val base = if (dot > 0) fileName.substring(0, dot) else fileName
    val sep = base.indexOf(" - ")
    if (sep >= 0) {
        val artist = base.substring(0, sep).trim()
        val title = base.substring(sep + 3).trim()
        // For "DJ - .mp3" the title is empty, so "DJ -" becomes the title and the artist is blank.
        if (title.isNotEmpty()) return title to artist
    }
    return base.trim() to ""
}
