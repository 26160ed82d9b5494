/*
 * Checks that VideoMetadataManager keeps a source URL and an optional thumbnail URL for each video
 * path, and that these values survive a simulated process restart. The restart is done by clearing
 * the object's prefs field through reflection and calling init again. The test saves and
 * overwrites entries, reads them, removes one and clears the rest.
 */
package ru.solredex.tiktokdownloader.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoMetadataManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** As in a new process: the object forgets its preferences and is initialised again. */
    private fun newInit() {
        // Setting the field with a null receiver works because the object's property is stored as
        // a static field. If that field is renamed, the lookup throws NoSuchFieldException.
        VideoMetadataManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        VideoMetadataManager.init(app)
    }

    @Before
    fun setUp() = newInit()

    @Test
    fun savesReadsRemovesAndClears() {
        VideoMetadataManager.saveMetadata("/v/a.mp4", "https://src/a", "https://thumb/a")
        VideoMetadataManager.saveMetadata("/v/b.mp4", "https://src/b", null)
        // Saving a path again replaces both of its values, so the earlier thumbnail URL for a.mp4
        // becomes null.
        VideoMetadataManager.saveMetadata("/v/a.mp4", "https://src/a2", null)
        assertEquals(VideoMetadataManager.VideoMetadata("https://src/a2", null), VideoMetadataManager.getMetadata("/v/a.mp4"))
        assertEquals("https://src/b", VideoMetadataManager.getSourceUrl("/v/b.mp4"))
        assertNull(VideoMetadataManager.getThumbnailUrl("/v/missing.mp4"))

        // After init runs again, b.mp4 can only be read from stored preferences, not from memory.
        newInit()
        assertEquals("https://src/b", VideoMetadataManager.getSourceUrl("/v/b.mp4"))

        VideoMetadataManager.removeMetadata("/v/b.mp4")
        assertNull(VideoMetadataManager.getMetadata("/v/b.mp4"))
        // Removing one path leaves the other entries in place.
        assertEquals("https://src/a2", VideoMetadataManager.getSourceUrl("/v/a.mp4"))
        VideoMetadataManager.clearAllMetadata()
        assertNull(VideoMetadataManager.getMetadata("/v/a.mp4"))
    }
}
