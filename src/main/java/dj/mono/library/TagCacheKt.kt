@file:JvmName("TagCacheKt")

package dj.mono.library

/**
 * The values shown for one track: trimmed, non-empty tag values win,
 * the track's current title/artist are the fallback.
 */
fun tagsFor(track: Track, tagTitle: String?, tagArtist: String?, durationMs: Long?): Tags = Tags(
    title = tagTitle?.trim()?.takeIf { it.isNotEmpty() } ?: track.title,
    artist = tagArtist?.trim()?.takeIf { it.isNotEmpty() } ?: track.artist,
    durationSec = durationMs?.takeIf { it >= 0 }?.let { it / 1000.0 }
)
