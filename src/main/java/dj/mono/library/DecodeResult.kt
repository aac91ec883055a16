/*
 * Holds the outcome of decoding audio, either PCM data with its rate and frame count or a failure
 * reason. guardDecode wraps a decoder so thrown errors and inconsistent Ok values both become
 * Failed with CANT_READ.
 */
package dj.mono.library

/** Result of decoding an audio file. */
sealed class DecodeResult {
    data class Ok(val sampleRate: Int, val frames: Int, val pcm: ShortArray) : DecodeResult() {
        /**
         * Overridden because the generated equality compares arrays by identity; here pcm is
         * compared by content.
         */
        override fun equals(other: Any?) = other is Ok && sampleRate == other.sampleRate &&
            frames == other.frames && pcm.contentEquals(other.pcm)
        override fun hashCode() = (sampleRate * 31 + frames) * 31 + pcm.contentHashCode()
    }
    data class Failed(val reason: String) : DecodeResult()

    companion object {
        const val CANT_READ = "Can't read file"
    }
}

/**
 * Runs [block] and folds any thrown failure, or an [DecodeResult.Ok] with a
 * non-positive sample rate or frame count, or a pcm buffer shorter than
 * frames * 2 samples, into [DecodeResult.Failed].
 */
fun guardDecode(block: () -> DecodeResult): DecodeResult = try {
    block().let { r ->
        if (r is DecodeResult.Ok &&
            (r.sampleRate <= 0 || r.frames <= 0 || r.pcm.size.toLong() < r.frames.toLong() * 2))
            DecodeResult.Failed(DecodeResult.CANT_READ) else r
    }
} catch (_: Throwable) { DecodeResult.Failed(DecodeResult.CANT_READ) }
