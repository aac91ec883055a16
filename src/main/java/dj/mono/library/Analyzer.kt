/*
 * Analyzes decoded stereo PCM into an Analysis holding a peak overview waveform, a BPM and a
 * first-beat offset. analyze runs the waveform and the tempo stages independently. The tempo stage
 * builds an onset envelope from the opening seconds and takes a coarse BPM from the envelope's
 * autocorrelation. A comb fit then folds the envelope onto candidate beat periods to refine the
 * BPM and phase, with an optional re-search at double time. Missing evidence or a failure yields
 * zeros rather than an exception.
 */
package dj.mono.library

import dj.mono.core.Waveform
import kotlin.math.roundToInt

/**
 * Offline track analysis from decoded interleaved stereo 16-bit PCM: a peak-overview waveform
 * and a BPM + first-beat estimate.
 *
 * Only the first [MAX_ANALYSIS_SEC] seconds feed the tempo detector.
 */
object Analyzer {
  /** Overview resolution: fixed so stored peaks are comparable across tracks and sample rates. */
  const val WAVEFORM_POINTS_PER_SECOND = 100

  fun analyze(pcm: ShortArray, frames: Int, sampleRate: Int): Analysis {
    // Clamps frames to the stereo pairs pcm actually holds, so indexing never runs past the array.
    val n = frames.coerceIn(0, pcm.size / 2)
    if (sampleRate <= 0 || n == 0) return Analysis(0.0, 0.0, 0.0, Waveform(WAVEFORM_POINTS_PER_SECOND, ByteArray(0)))
    // Isolated: a fault in one stage must not take the other down; each falls back to
    // empty/zero results.
    val wf = try { waveform(pcm, n, sampleRate) } catch (_: Throwable) { ByteArray(0) }
    val (bpm, firstBeatSec) = try {
      tempo(pcm, n, sampleRate)
    } catch (_: Throwable) {
      0.0 to 0.0
    }
    return Analysis(bpm, firstBeatSec, n.toDouble() / sampleRate, Waveform(WAVEFORM_POINTS_PER_SECOND, wf))
  }

  /** Per-bucket peak of |L+R|, normalized against full scale. */
  private fun waveform(pcm: ShortArray, n: Int, sr: Int): ByteArray {
    // At 44100 Hz, 44101 frames give ceil(100.002) = 101 points; the last bucket spans only frame
    // 44100.
    val points = Math.ceil(n.toDouble() * WAVEFORM_POINTS_PER_SECOND / sr).toInt()
    val out = ByteArray(points)
    for (p in 0 until points) {
      val start = (p.toLong() * sr / WAVEFORM_POINTS_PER_SECOND).toInt()
      val end =
          Math.min(n.toLong(), (p + 1).toLong() * sr / WAVEFORM_POINTS_PER_SECOND).toInt()
      var peak = 0
      for (i in start until end) {
        // Short + Short is evaluated as Int in Kotlin, so the sum cannot wrap; its magnitude is at
        // most 65536.
        val m = Math.abs(pcm[i * 2] + pcm[i * 2 + 1])
        if (m > peak) peak = m
      }
      // A bucket whose channel sum reaches ±65534 maps to 127, and a silent bucket maps to 0.
      out[p] = Math.min(127, peak * 127 / 65534).toByte()
    }
    return out
  }

  private fun tempo(pcm: ShortArray, n: Int, sr: Int): Pair<Double, Double> {
    // At 44100 Hz this is about 86.13 envelope values per second.
    val sps = sr.toDouble() / HOP  // analysis frames per second
    val env =
        onsetEnvelope(pcm, Math.min(n.toLong(), (MAX_ANALYSIS_SEC * sr).toLong()).toInt(), sr)
        ?: return 0.0 to 0.0
    // Lags only for bpm ≥ MIN_BPM; the envelope must hold at least three of the longest lag,
    // or no tempo is reported at all.
    val maxLag = Math.ceil(sps * 60.0 / MIN_BPM).toInt() + 1
    if (env.size < maxLag * 3) return 0.0 to 0.0  // under ~3 periods, no credible tempo

    // Stage 1 — autocorrelation picks a coarse tempo.
    val guess = autocorrelationTempo(env, sps, maxLag) ?: return 0.0 to 0.0

    // Stage 2 — comb grid search around the guess snaps to the beat period and the first-beat
    // phase.
    var best = refine(env, sps, guess)
    // If the window half a period away from the winner holds at least DOUBLE_TIME_RATIO of its
    // score and double time is still in range, search again around double time.
    if (best.bpm * 2 <= MAX_BPM + 2 &&
        best.offScore >= best.score * DOUBLE_TIME_RATIO) {
      best = refine(env, sps, best.bpm * 2)
    }

    // Clamps to the range and rounds to two decimals; for example, 127.996 becomes 128.0.
    val bpm = (best.bpm.coerceIn(MIN_BPM, MAX_BPM) * 100).roundToInt() / 100.0
    if (best.score <= 0.0) return 0.0 to 0.0
    val sPerBeat = 60.0 / bpm
    // phaseHops is in hops; adding 0.5 moves to the hop centre, and dividing by sps converts to
    // seconds.
    var firstSec = (best.phaseHops + 0.5) / sps  // centre of the hop
    // At 120 BPM the period is 0.5 s, so 1.3 s folds to 1.3 − 2 × 0.5 = 0.3 s.
    firstSec -= Math.floor(firstSec / sPerBeat) * sPerBeat  // fold into [0, period)
    // Rounding can leave a value just under one period; that is treated as a beat at zero.
    if (firstSec >= sPerBeat - 1e-9) firstSec = 0.0
    return bpm to firstSec
  }

  /**
   * Onset envelope, one value per [HOP]: the half-wave-rectified rise in log energy of the low
   * band (a one-pole lowpass at [LOW_CUTOFF_HZ]) plus that of the full band. Returns null for
   * effectively-silent or constant input.
   */
  private fun onsetEnvelope(pcm: ShortArray, n: Int, sr: Int): DoubleArray? {
    // Trailing samples that do not fill a whole HOP are ignored.
    val hops = n / HOP
    if (hops < 2) return null
    val low = DoubleArray(hops)
    val full = DoubleArray(hops)
    val a = Math.exp(-2.0 * Math.PI * LOW_CUTOFF_HZ / sr)  // one-pole coefficient
    // The filter state y carries across hops, so the lowpass runs continuously over the whole
    // signal.
    var y = 0.0
    for (h in 0 until hops) {
      var el = 0.0
      var ef = 0.0
      for (i in h * HOP until h * HOP + HOP) {
        // The channel sum is divided by 65536, keeping x within [-1, 1].
        val x = (pcm[i * 2] + pcm[i * 2 + 1]) / 65536.0
        y = (1 - a) * x + a * y
        el += y * y
        ef += x * x
      }
      low[h] = el / HOP
      full[h] = ef / HOP
    }
    val meanLow = low.average()
    val meanFull = full.average()
    if (meanFull < 1e-12) return null  // silence: nothing to tempo
    // Per-band floors relative to the band's mean keep the logs finite on quiet hops.
    val floorLow = meanLow * 0.001 + 1e-12
    val floorFull = 0.001 * meanFull + 1e-12

    val onset = DoubleArray(hops)
    // onset[0] stays zero because the first hop has no predecessor to rise from.
    var prevL = Math.log(low[0] + floorLow)
    var prevF = Math.log(full[0] + floorFull)
    for (h in 1 until hops) {
      val l = Math.log(low[h] + floorLow)
      val f = Math.log(full[h] + floorFull)
      // Half-wave rectified log-energy increase per band, summed.
      onset[h] = Math.max(0.0, l - prevL) + Math.max(0.0, f - prevF)
      prevL = l
      prevF = f
    }
    return if (onset.max() <= 1e-9) null else onset  // constant input: treated as silence
  }

  /**
   * Tempo from the autocorrelation of the smoothed, mean-removed envelope. Candidates run from
   * [MIN_BPM] to [MAX_BPM] in [ACF_STEP_BPM] steps, read with linear interpolation between lags
   * and weighted by a Gaussian prior in log2 distance from [CENTRE_BPM]. Null when no candidate
   * scores above zero.
   */
  private fun autocorrelationTempo(onset: DoubleArray, sps: Double, maxLag: Int): Double? {
    // 5-tap smoothing, then mean removal.
    val k = doubleArrayOf(0.054, 0.242, 0.399, 0.242, 0.054)
    val s = DoubleArray(onset.size) { i ->
      var acc = 0.0
      for (j in -2..2) if (i + j in onset.indices) acc += k[j + 2] * onset[i + j]
      acc
    }
    val mean = s.average(); for (i in s.indices) s[i] -= mean
    // The array has maxLag + 2 slots, so r[lo + 1] stays in range for the longest lag the
    // candidates reach.
    val r = DoubleArray(maxLag + 2)
    for (lag in 1 until r.size) {
      var acc = 0.0
      for (i in 0 until s.size - lag) acc += s[i] * s[i + lag]
      r[lag] = acc / (s.size - lag)  // per-pair mean keeps larger lags comparable
    }
    var bestBpm = 0.0
    var bestVal = 0.0
    var bpm = MIN_BPM
    while (bpm <= MAX_BPM + 1e-9) {
      // Lag is measured in hops; at sps 86.13 and 120 BPM it is 43.07, so r[43] and r[44] are
      // blended with f = 0.07.
      val lag = 60.0 * sps / bpm
      val lo = Math.floor(lag).toInt()
      if (lo >= 1 && lo + 1 < r.size) {
        val f = lag - lo
        // The prior weight is 1 at 125 BPM, about 0.87 at 180 BPM and about 0.70 at 70 BPM.
        val octaves = Math.log(bpm / CENTRE_BPM) / Math.log(2.0)
        val weighted = (r[lo] * (1 - f) + r[lo + 1] * f) * Math.exp(-0.5 * octaves * octaves)
        if (weighted > bestVal) { bestVal = weighted; bestBpm = bpm }
      }
      bpm += ACF_STEP_BPM
    }
    return if (bestVal > 0) bestBpm else null
  }

  private class Fit(val bpm: Double, val score: Double, val phaseHops: Double, val offScore: Double)

  /**
   * Grid search from [center] − [REFINE_RANGE_BPM] (but not below MIN_BPM − 2) over twice that
   * range in [REFINE_STEP_BPM] steps; keeps the comb fit with the highest score.
   */
  private fun refine(onset: DoubleArray, sps: Double, center: Double): Fit {
    /**
     * The search never starts below 68 BPM and always spans lo to lo + 4, so a clamped start
     * shifts the whole window up.
     */
    val lo = Math.max(MIN_BPM - 2, center - REFINE_RANGE_BPM)
    // Sized for the longest period searched; every candidate reuses the same buffer.
    val nb = Math.ceil(sps * 60.0 / lo * BINS_PER_HOP).toInt() + 1
    val bins = DoubleArray(nb)
    var top: Fit? = null
    /**
     * 4.0 / 0.01 rounds to 400 steps, giving 401 candidates; rounding keeps floating error from
     * dropping the last one.
     */
    val steps = Math.round((2.0 * REFINE_RANGE_BPM) / REFINE_STEP_BPM).toInt()
    for (s in 0..steps) {
      val bpm = lo + s * REFINE_STEP_BPM
      val fit = comb(onset, sps * 60.0 / bpm, bpm, bins)
      if (top == null || fit.score > top.score) top = fit
    }
    /**
     * The loop always runs at least once, so top is set by the time it is read.
     */
    return top!!
  }

  /**
   * Folds the envelope onto one beat period in [BINS_PER_HOP] bins per hop, finds the circular
   * window of [WINDOW_BINS] bins with the most mass, and scores it and the window half a period
   * away, both per beat period.
   */
  private fun comb(onset: DoubleArray, period: Double, bpm: Double, bins: DoubleArray): Fit {
    val nb = Math.min(bins.size, Math.ceil(period * BINS_PER_HOP).toInt())
    bins.fill(0.0, 0, nb)
    for (i in onset.indices) {
      if (onset[i] == 0.0) continue
      // This is i modulo the real-valued period, so beat phase is not snapped to whole hops.
      val phase = i - Math.floor(i / period) * period
      // The min keeps a phase just under the period from indexing one bin past nb − 1.
      bins[Math.min(nb - 1, (phase * BINS_PER_HOP).toInt())] += onset[i]
    }
    // Best circular window of WINDOW_BINS bins, slid one bin at a time.
    var sum = windowSum(bins, nb, 0)
    var bestStart = 0
    var bestSum = sum
    for (start in 1 until nb) {
      // Rolling update: adds the bin entering the window and removes the one leaving it, wrapping
      // modulo nb.
      sum += bins[(start + WINDOW_BINS - 1) % nb] - bins[start - 1]
      if (sum > bestSum) {
        bestSum = sum
        bestStart = start
      }
    }
    // Number of beat periods in the envelope.
    val beats = onset.size / period
    val off = windowSum(bins, nb, (bestStart + nb / 2) % nb)
    // The phase is taken at the window centre; bestStart 10 gives (10 + 3) / 4 = 3.25 hops.
    val phaseHops = (bestStart + WINDOW_BINS / 2.0) / BINS_PER_HOP
    return Fit(bpm, bestSum / beats, phaseHops, off / beats)
  }

  private fun windowSum(bins: DoubleArray, nb: Int, start: Int): Double {
    var acc = 0.0
    for (j in 0 until WINDOW_BINS) acc += bins[(start + j) % nb]
    return acc
  }

  private const val HOP = 512                 // onset-envelope hop, samples
  private const val BINS_PER_HOP = 4          // phase bins per hop
  private const val DOUBLE_TIME_RATIO = 0.7   // see tempo()'s double-time re-search
  private const val MIN_BPM = 70.0
  private const val MAX_BPM = 180.0
  private const val CENTRE_BPM = 125.0
  private const val LOW_CUTOFF_HZ = 150.0    // one-pole lowpass for the low-band flux
  private const val ACF_STEP_BPM = 0.1        // stage 1 step
  private const val REFINE_RANGE_BPM = 2.0
  private const val REFINE_STEP_BPM = 0.01    // stage 2 step
  private const val MAX_ANALYSIS_SEC = 240.0
  private const val WINDOW_BINS = 6
}
