/*
 * Stands in for Android's media decoding and tag reading (MediaExtractor, MediaCodec,
 * MediaMetadataRetriever), which Robolectric doesn't run: feeds Robolectric's ShadowMediaExtractor,
 * ShadowMediaCodec and ShadowMediaMetadataRetriever from WAV files read with WavFiles, keyed by the
 * content URI the app passes to setDataSource(context, uri). Each WAV becomes one "audio/raw"
 * 16-bit PCM track; the "audio/raw" decoder passes PCM through as the platform's raw decoder does.
 * A file that is no WAV gets no track (so decoding fails) and a retriever that throws on
 * setDataSource, as the platform does for unreadable files.
 */
package dj.mono.stubs

import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

object StubMedia {
    private const val BUFFER_BYTES = 16384

    /** Makes [file] readable by the app's decoder and tag reader under [uri]; returns its WAV or null. */
    fun feed(uri: Uri, file: File): Wav? {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
            ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output -> output.put(input) })
        // DataSource keys by the URI string alone; the context is not used.
        val source = DataSource.toDataSource(uri.toString())
        val wav = WavFiles.read(file)
        if (wav == null) {
            ShadowMediaMetadataRetriever.addException(source, IllegalArgumentException("setDataSource failed: status = 0x80000000"))
            return null
        }
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels).apply {
            setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            setLong(MediaFormat.KEY_DURATION, wav.frames * 1_000_000L / wav.sampleRate)
        }
        ShadowMediaExtractor.addTrack(source, format, wav.pcmBytes())
        wav.title?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, it) }
        wav.artist?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, it) }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, wav.durationMs.toString())
        return wav
    }

    /**
     * Feeds every file under [root] by the URIs LocalFolderProvider gives it: the document URI
     * under the tree (what the app's scan produces) and the plain document URI.
     */
    fun feedFolder(root: File) {
        root.walkTopDown().filter { it.isFile }.forEach { f ->
            feed(LocalFolderProvider.documentUri(root, f), f)
            feed(DocumentsContract.buildDocumentUri(LocalFolderProvider.AUTHORITY, LocalFolderProvider.documentId(root, f)), f)
        }
    }

    /** Registers the documents provider over [root], feeds the media stand-ins, and returns the tree URI. */
    fun installMusicFolder(root: File): Uri {
        LocalFolderProvider.register(root)
        feedFolder(root)
        return LocalFolderProvider.treeUri()
    }
}
