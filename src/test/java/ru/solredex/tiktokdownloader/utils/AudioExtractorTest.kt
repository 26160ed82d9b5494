/*
 * Tests AudioExtractor against the ffmpeg and ffprobe programs on the machine running the tests.
 * Each test builds a two-second file from ffmpeg's lavfi test sources in its own temporary
 * directory, passes its path to extractAudio or convertAudio, and then asks ffprobe which kinds of
 * stream the result holds. The run, make and streams helpers are shared by all three tests, and a
 * non-zero exit from either program fails the test that called it.
 */
package ru.solredex.tiktokdownloader.utils

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioExtractorTest {
    private val extractor = AudioExtractor(RuntimeEnvironment.getApplication())
    private val dir: File = Files.createTempDirectory("audio").toFile()

    /**
     * The whole output is read before waitFor, so the child cannot stall on a full pipe. A
     * non-zero exit throws with that output as its message.
     */
    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
    }

    private fun make(name: String, vararg inputs: String) = File(dir, name).also {
        // The lavfi sources never end on their own, so "-t 2" cuts the file at two seconds. "-y"
        // overwrites an existing file without prompting.
        run("ffmpeg", "-v", "error", "-y", *inputs, "-t", "2", it.path)
    }

    /**
     * Prints one codec_type per stream, one per line, so a video with sound reads "video\naudio".
     */
    private fun streams(file: String) =
        run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file).trim()

    @Test
    fun extractAudioWritesAnAudioOnlyMp3BesideTheVideo() = runBlocking {
        val video = make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine")
        assertEquals("video\naudio", streams(video.path))
        val audio = extractor.extractAudio(video.path)
        // The output keeps the input's directory and base name and takes the mp3 extension, so
        // clip.mp4 becomes clip.mp3.
        assertEquals(File(dir, "clip.mp3").path, audio)
        assertEquals("audio", streams(audio!!))
    }

    @Test
    fun convertAudioReportsProgressUpToOne() = runBlocking {
        val m4a = make("song.m4a", "-f", "lavfi", "-i", "sine")
        val progress = mutableListOf<Float>()
        val mp3 = extractor.convertAudio(m4a.path, onProgress = { progress += it })
        assertEquals(File(dir, "song.mp3").path, mp3)
        assertEquals("audio", streams(mp3!!))
        // ffmpeg's time= lines report before the fixed 0.95 that ends every run.
        assertTrue(progress.toString(), progress.indexOf(0.95f) > 1)
        assertEquals(1f, progress.last())
    }

    @Test
    fun failuresGiveNullAndLeaveNoOutput() = runBlocking {
        assertNull(extractor.extractAudio(File(dir, "missing.mp4").path))
        // Text with a video extension makes ffmpeg fail, so both calls must give null rather than
        // throw.
        val video = File(dir, "broken.mp4").apply { writeText("not a video") }
        assertNull(extractor.convertAudio(video.path))
        assertNull(extractor.extractAudio(video.path))
        // A failed run must not leave a partial broken.mp3 behind.
        assertFalse(File(dir, "broken.mp3").exists())
        // A path that already ends in .mp3 comes back unchanged, even though this file is empty
        // and could not be decoded.
        val audio = File(dir, "voice.mp3").apply { writeText("") }
        assertEquals(audio.path, extractor.extractAudio(audio.path))
    }
}
