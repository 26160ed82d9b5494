/*
 * Checks HistoryItem's formatting and file rules under Robolectric: readable sizes and dates,
 * display names, extensions and MIME types, which files count as media, and which fields equality
 * uses. The locale and time zone are fixed before each test, so the formatted strings do not
 * depend on the machine.
 */
package ru.solredex.tiktokdownloader.data.model

import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryItemTest {
    /**
     * Builds an item with the path /v/<name>. Size and date default to 0 for tests that only look
     * at the name.
     */
    private fun item(name: String, size: Long = 0, date: Long = 0) = HistoryItem("/v/$name", name, size, date)

    @Before
    fun fixLocale() {
        // The US locale gives a dot as the decimal separator, as in 1.5, and UTC fixes the clock
        // time.
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    @Test
    fun sizesAndDates() {
        assertEquals("1023 B", item("a", 1023).getFormattedSize())
        // 1536 / 1024 = 1.5, so 1536 bytes is 1.5 KB. 1048576 is 1024 * 1024, exactly 1.0 MB,
        // while 1023 stays in bytes.
        assertEquals("1.5 KB", item("a", 1536).getFormattedSize())
        assertEquals("1.0 MB", item("a", 1048576).getFormattedSize())
        // 97,440,000 ms is one day, three hours and four minutes after the epoch, so the UTC time
        // reads 03:04.
        assertEquals("02.01.1970 03:04", item("a", date = 97_440_000).getFormattedDate())
    }

    @Test
    fun displayNamesStripOneExtensionAndNameTimestamps() {
        // Only the last extension is expected to go, whatever its case, which leaves the inner
        // .webm.
        assertEquals("clip.webm", item("clip.webm.MP4").getDisplayName())
        // A video_ name whose rest is a number is read as epoch millis and shown as a date.
        // video_abc is not a number, so it keeps its name without the extension.
        assertEquals("Видео от 02.01.70_03:04", item("video_97440000.mp4").getDisplayName())
        assertEquals("video_abc", item("video_abc.opus").getDisplayName())
        // txt is not a media extension, so nothing is stripped.
        assertEquals("notes.txt", item("notes.txt").getDisplayName())
    }

    @Test
    fun extensionsAndMimeTypes() {
        assertEquals("mkv", item("a.MKV").getFileExtension())
        assertEquals("video/x-matroska", item("a.MKV").getMimeType())
        assertTrue(item("a.3gp").isVideo())
        assertTrue(item("a.opus").isAudio())
        assertFalse(item("a.opus").isVideo())
        assertEquals("audio/opus", item("a.opus").getMimeType())
        assertEquals("*/*", item("noext").getMimeType())
        // isMediaExtension ignores case too.
        assertTrue(HistoryItem.isMediaExtension("M4A"))
    }

    @Test
    fun mediaFilesAreExistingFilesWithAMediaExtension() {
        val dir = Files.createTempDirectory("history").toFile()
        val video = File(dir, "clip.mp4").apply { writeText("x") }
        assertTrue(HistoryItem.isMediaFile(video))
        // A directory with a media name is not a media file, and neither is an existing file
        // without a media extension.
        assertFalse(HistoryItem.isMediaFile(File(dir, "folder.mp4").apply { mkdir() }))
        assertFalse(HistoryItem.isMediaFile(File(dir, "notes.txt").apply { writeText("x") }))
        assertTrue(HistoryItem.fromFile(video).isMediaExists())
        assertFalse(HistoryItem.fromFile(File(dir, "gone.mp4")).isVideoExists())
        // fileSize is read from the file on disk, and the single character written gives 1 byte.
        assertEquals(1L, HistoryItem.fromFileAndUrl(video, "https://t").fileSize)
    }

    @Test
    fun equalityIgnoresUrlsAndThumbnail() {
        // The last two arguments are the URL and the thumbnail. Item a has both; item b has a
        // different URL and no thumbnail. Equal items must also have equal hash codes to behave in
        // sets and maps.
        val a = HistoryItem("/v/a.mp4", "a.mp4", 10, 5, "https://one", "https://thumb")
        val b = HistoryItem("/v/a.mp4", "a.mp4", 10, 5, "https://two")
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        // A different fileSize, unlike the URLs, does make the items unequal.
        assertNotEquals(a, a.copy(fileSize = 11))
    }
}
