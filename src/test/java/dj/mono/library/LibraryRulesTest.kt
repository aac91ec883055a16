package dj.mono.library

import dj.mono.core.LibraryFocus
import dj.mono.core.Waveform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.math.abs

class LibraryRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun t(folder: String, name: String) = Track("u/$folder/$name", folder, name, 1, 1)

    @Test fun browserBuildsTreeCountsSamplesAndKeepsSelection() {
        val b = Browser()
        b.setTracks(listOf(t("House//Deep/", "Z - b.wav"), t("/House", "a.wav"), t("/Samples", "kick.wav"), t("/", "Root.wav")))
        assertEquals(listOf("Music:0:1", "House:1:1", "Samples:1:1"), b.folderRows().map { "${it.name}:${it.depth}:${it.count}" })
        assertTrue(b.folderRows()[0].active)
        assertEquals(listOf("kick.wav"), b.samples().map { it.fileName })
        b.scroll(1)
        b.toggleExpand()
        assertEquals(listOf("Music", "House", "Deep", "Samples"), b.folderRows().map { it.name })
        assertTrue(b.folderRows()[1].expanded && b.folderRows()[1].active)
        b.selectedFolder = 2
        assertEquals("b", b.selectedTrack()?.title)
        b.toggleFocus(); b.scroll(5)
        assertEquals(LibraryFocus.SONGS, b.focus); assertEquals(0, b.selectedSong)
        b.setTracks(listOf(t("/Samples", "kick.wav"), t("House//Deep/", "Z - b.wav"), t("/House/Deep", "A - a.wav")))
        assertEquals("Deep", b.folderRows()[b.selectedFolder].name)
        assertEquals("b", b.selectedTrack()?.title)
    }

    @Test fun guardDecodeFoldsErrorsAndShortPcm() {
        val ok = DecodeResult.Ok(44100, 2, ShortArray(4))
        assertEquals(ok, guardDecode { ok })
        val cant = DecodeResult.Failed(DecodeResult.CANT_READ)
        assertEquals(cant, guardDecode { DecodeResult.Ok(44100, 3, ShortArray(4)) })
        assertEquals(cant, guardDecode { DecodeResult.Ok(0, 2, ShortArray(4)) })
        assertEquals(cant, guardDecode { throw OutOfMemoryError() })
    }

    @Test fun cachesRoundTripAndRejectBrokenEntries() {
        val dir = tmp.newFolder()
        val a = Analysis(120.0, 0.5, 3.0, Waveform(100, byteArrayOf(1, 2, 3)))
        AnalysisCache(dir).put("k", a)
        val back = AnalysisCache(dir).get("k")!!
        assertEquals(listOf(120.0, 0.5, 3.0), listOf(back.bpm, back.firstBeatSec, back.durationSec))
        assertTrue(back.waveform.peaks.contentEquals(byteArrayOf(1, 2, 3)))
        assertNull(AnalysisCache(dir).get("other"))
        val f = dir.listFiles()!!.single()
        f.writeBytes(f.readBytes().copyOf(f.length().toInt() - 2))
        assertNull(AnalysisCache(dir).get("k"))

        val file = tmp.newFile()
        val tags = TagCache(file)
        tags.put("a\tb", tagsFor(Track("u", "/", "Art - Song.wav", 1, 1), " ", "Tag\nArtist", 61500))
        tags.save()
        assertEquals(Tags("Song", "Tag Artist", 61.5), TagCache(file).get("a b"))
        file.appendText("broken line\n")
        assertEquals(Tags("Song", "Tag Artist", 61.5), TagCache(file).get("a b"))
    }

    @Test fun analyzerFindsTheTempoOfAClickTrack() {
        val sr = 22050
        val frames = sr * 12
        val pcm = ShortArray(frames * 2)
        val period = sr * 60 / 124.0
        var k = 0
        while (true) {
            val start = (0.25 * sr + k++ * period).toInt()
            if (start + 200 >= frames) break
            for (i in 0 until 200) { pcm[(start + i) * 2] = 20000; pcm[(start + i) * 2 + 1] = 20000 }
        }
        val a = Analyzer.analyze(pcm, frames, sr)
        assertTrue("bpm ${a.bpm}", abs(a.bpm - 124.0) < 0.5)
        assertTrue("first beat ${a.firstBeatSec}", abs((a.firstBeatSec - 0.25 + 60 / 124.0 / 2) % (60 / 124.0) - 60 / 124.0 / 2) < 0.03)
        assertEquals(12.0, a.durationSec, 1e-9)
        assertTrue(a.waveform.peaks.isNotEmpty())
    }
}
