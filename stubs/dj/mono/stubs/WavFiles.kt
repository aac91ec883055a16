/*
 * Stands in for the user's music files: writes and reads 16-bit PCM WAV files (RIFF "fmt ",
 * "data" and a LIST/INFO chunk with INAM title and IART artist). The writer makes the music folder
 * of a run; the reader feeds the media stand-ins (StubMedia) from those files.
 */
package dj.mono.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** One parsed WAV file: interleaved 16-bit [pcm] at [sampleRate] with [channels] channels. */
class Wav(val sampleRate: Int, val channels: Int, val pcm: ShortArray, val title: String?, val artist: String?) {
    val frames get() = pcm.size / channels
    val durationMs get() = frames * 1000L / sampleRate

    /** The PCM as little-endian bytes, as a raw-audio track carries it. */
    fun pcmBytes(): ByteArray = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        .also { it.asShortBuffer().put(pcm) }.array()
}

object WavFiles {
    /** Writes [pcm] (interleaved) as a WAV file, with an INFO chunk when a title or artist is given. */
    fun write(file: File, sampleRate: Int, channels: Int, pcm: ShortArray, title: String? = null, artist: String? = null): File {
        fun text(id: String, s: String?): ByteArray {
            if (s == null) return ByteArray(0)
            val b = s.toByteArray(Charsets.UTF_8) + 0
            val size = b.size + (b.size and 1)
            return id.toByteArray(Charsets.US_ASCII) + le(b.size) + b.copyOf(size)
        }
        val info = text("INAM", title) + text("IART", artist)
        val list = if (info.isEmpty()) ByteArray(0) else "LIST".toByteArray() + le(info.size + 4) + "INFO".toByteArray() + info
        val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16).array()
        val data = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).also { it.asShortBuffer().put(pcm) }.array()
        val body = "WAVE".toByteArray() + "fmt ".toByteArray() + le(16) + fmt + list + "data".toByteArray() + le(data.size) + data
        file.parentFile?.mkdirs()
        file.writeBytes("RIFF".toByteArray() + le(body.size) + body)
        return file
    }

    /** Writes [seconds] of [sampleRate] audio with a short click on every beat at [bpm], the first at 0. */
    fun writeClicks(file: File, bpm: Double, seconds: Double, sampleRate: Int = 44100, channels: Int = 2,
                    title: String? = null, artist: String? = null): File {
        val frames = (seconds * sampleRate).toInt()
        val pcm = ShortArray(frames * channels)
        val beat = 60.0 * sampleRate / bpm
        val click = sampleRate / 200 // 5 ms of a decaying 1 kHz tone
        var b = 0
        while (true) {
            val start = (b++ * beat).toInt()
            if (start >= frames) break
            for (i in 0 until minOf(click, frames - start)) {
                val v = (Math.sin(2 * Math.PI * 1000 * i / sampleRate) * 28000 * (1 - i.toDouble() / click)).toInt().toShort()
                for (c in 0 until channels) pcm[(start + i) * channels + c] = v
            }
        }
        return write(file, sampleRate, channels, pcm, title, artist)
    }

    /** Parses a 16-bit PCM WAV file; null when it is not one. */
    fun read(file: File): Wav? = runCatching { parse(ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)) }.getOrNull()

    private fun parse(b: ByteBuffer): Wav? {
        if (tag(b) != "RIFF") return null
        b.getInt()
        if (tag(b) != "WAVE") return null
        var rate = 0; var channels = 0; var bits = 0; var format = 0
        var pcm: ShortArray? = null
        var title: String? = null; var artist: String? = null
        while (b.remaining() >= 8) {
            val id = tag(b)
            val size = b.getInt()
            if (size < 0 || size > b.remaining()) return null
            val end = b.position() + size
            when (id) {
                "fmt " -> { format = b.getShort().toInt(); channels = b.getShort().toInt(); rate = b.getInt(); b.getInt(); b.getShort(); bits = b.getShort().toInt() }
                "data" -> pcm = ShortArray(size / 2).also { b.asShortBuffer().get(it) }
                "LIST" -> if (size >= 4 && tag(b) == "INFO") while (b.position() + 8 <= end) {
                    val sub = tag(b)
                    val n = b.getInt()
                    val bytes = ByteArray(minOf(n, end - b.position())).also { b.get(it) }
                    val s = String(bytes, Charsets.UTF_8).trimEnd('\u0000')
                    if (sub == "INAM") title = s else if (sub == "IART") artist = s
                    if (n and 1 == 1 && b.position() < end) b.get()
                }
            }
            b.position(minOf(b.limit(), end + (size and 1)))
        }
        if (format != 1 || bits != 16 || channels <= 0 || rate <= 0 || pcm == null) return null
        return Wav(rate, channels, pcm.copyOf(pcm.size / channels * channels), title, artist)
    }

    private fun tag(b: ByteBuffer) = String(ByteArray(4).also { b.get(it) }, Charsets.US_ASCII)
    private fun le(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
}
