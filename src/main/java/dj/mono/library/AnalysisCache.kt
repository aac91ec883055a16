/*
 * Stores and reloads Analysis results as one binary file per key, so a track need not be analyzed
 * again. get reads and decodes a file, while put encodes a record, writes it to a uniquely named
 * temp file and renames that over the target. Both catch every exception, so callers only ever see
 * a result or null. File names come from the key's SHA-1 hex digest. The full key is also stored
 * in the record and compared on read, so a file reached under a different key is rejected.
 */
package dj.mono.library

import dj.mono.core.Waveform
import java.io.File
import java.security.MessageDigest

/**
 * On-disk memo of [Analysis] results, one file per key under [dir], named by the SHA-1 of the key.
 *
 * Every failure is a cache miss, never an error: a bad cache costs re-analysis, not function.
 * The format is versioned and magic-checked; writes go temp-then-rename so a crash mid-write
 * never leaves a torn record where a valid one stood.
 */
class AnalysisCache(private val dir: File) {

  fun get(key: String): Analysis? = try {
    val f = fileFor(key)
    // The size is checked before reading, so an oversized file is a miss without being loaded into
    // memory.
    if (f.isFile && f.length() <= MAX_FILE_BYTES) decode(key, f.readBytes()) else null
  } catch (_: Exception) {
    null
  }

  fun put(key: String, a: Analysis) {
    try {
      dir.mkdirs()
      val target = fileFor(key)
      // Thread id plus nanoTime makes the temp name distinct, so concurrent puts for one key never
      // write into the same temp file.
      val tmp = File(dir, "${target.name}.${Thread.currentThread().id}.${System.nanoTime()}.tmp")
      tmp.writeBytes(encode(key, a))
      if (!tmp.renameTo(target)) {  // rename may fail while the target exists; replace explicitly
        target.delete()
        // If the second rename also fails, the temp file is removed; the entry is then simply
        // absent and the next get is a miss.
        if (!tmp.renameTo(target)) tmp.delete()
      }
    } catch (_: Exception) {}
  }

  private fun fileFor(key: String): File = File(dir, sha1Hex(key) + ".ana")

  // Layout: magic, version, UTF key, bpm, firstBeatSec, durationSec, wfPPS, peakCount, peaks,
  // trailing magic (guards against a truncated tail).
  private fun encode(key: String, a: Analysis): ByteArray {
    // The initial capacity covers the peaks plus a small header; a longer key only makes the
    // buffer grow.
    val bytes = java.io.ByteArrayOutputStream(a.waveform.peaks.size + 64)
    java.io.DataOutputStream(bytes).use { o ->
      o.writeInt(MAGIC)
      o.writeInt(VERSION)
      o.writeUTF(key)
      o.writeDouble(a.bpm)
      o.writeDouble(a.firstBeatSec)
      o.writeDouble(a.durationSec)
      o.writeInt(a.waveform.pointsPerSecond)
      o.writeInt(a.waveform.peaks.size)
      o.write(a.waveform.peaks)
      o.writeInt(MAGIC)
    }
    return bytes.toByteArray()
  }

  /** Any structural surprise → null (treated as a miss and re-analyzed). */
  private fun decode(key: String, bytes: ByteArray): Analysis? =
    java.io.DataInputStream(bytes.inputStream()).use { d ->
      if (d.readInt() != MAGIC || d.readInt() != VERSION) return null
      if (d.readUTF() != key) return null  // stored key must match the requested one
      val bpm = d.readDouble()
      val firstBeatSec = d.readDouble()
      val durationSec = d.readDouble()
      val wfPPS = d.readInt()
      val n = d.readInt()
      // n is checked against what can actually follow (peaks + the trailing magic) before
      // allocating, so a corrupt length fails as a miss instead of a huge allocation.
      if (wfPPS <= 0 || n < 0 || n > d.available() - 4) return null
      val peaks = ByteArray(n)
      d.readFully(peaks)
      if (d.readInt() != MAGIC) return null
      // Non-finite values mean a corrupt record.
      if (!bpm.isFinite() || !firstBeatSec.isFinite() || !durationSec.isFinite()) return null
      Analysis(bpm, firstBeatSec, durationSec, Waveform(wfPPS, peaks))
    }

  private companion object {
    private const val MAGIC = 0x4D4F_4E41  // "MONA"
    private const val VERSION = 1
    private const val MAX_FILE_BYTES = 64L shl 20  // caps the size of a file read back

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a 40-character
     * name.
     */
    fun sha1Hex(s: String): String =
      MessageDigest.getInstance("SHA-1")
        .digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }
}
