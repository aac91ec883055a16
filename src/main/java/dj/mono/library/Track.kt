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
