/*
 * Runs the download screen against a local BannerServer. When a banner is served, the ad card must
 * show its title, description and image, and tapping the button must report one click with
 * identifying headers and open the offer link. When no banner is served, the card stays hidden and
 * clicks do nothing.
 */
package ru.solredex.tiktokdownloader.ui.download

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solredex.tiktokdownloader.R
import ru.solredex.tiktokdownloader.closeApps
import ru.solredex.tiktokdownloader.launchApp
import ru.solredex.tiktokdownloader.waitUntil
import stubs.BannerServer

@RunWith(RobolectricTestRunner::class)
class AdCardTest {
    /**
     * Closes the launched activities so that none outlives its test's server.
     */
    @After
    fun close() = closeApps()

    @Test
    fun showsTheServedBannerAndReportsAClickOnIt() {
        // use closes the server when the block ends, even when an assertion fails.
        BannerServer(BannerServer.Banner(42, "Облако", "1 ТБ", "https://example.com/offer")).use { server ->
            val activity = launchApp()
            val card = activity.findViewById<View>(R.id.adCard)
            // The banner loads in the background, so the test waits instead of checking at once.
            waitUntil { card.visibility == View.VISIBLE }
            assertEquals("Облако", activity.findViewById<TextView>(R.id.adTitle).text.toString())
            assertEquals("1 ТБ", activity.findViewById<TextView>(R.id.adDescription).text.toString())
            assertNotNull(activity.findViewById<ImageView>(R.id.adImage).drawable)

            activity.findViewById<View>(R.id.adButton).performClick()
            waitUntil { server.tracked.isNotEmpty() }
            val click = server.tracked.single()
            // The body is compared as a string, so it must match this JSON exactly, key order
            // included.
            assertEquals("""{"banner_id":42,"event_type":"click"}""", click.body)
            // Only the presence of each header is checked, not its value.
            for (header in listOf("X-device-id", "X-platform", "X-app-name", "X-app-version")) {
                assertTrue(header, click.headers[header].orEmpty().isNotEmpty())
            }
            // The click must also start an activity whose data is the banner's link.
            assertEquals("https://example.com/offer", shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun staysHiddenWithoutABanner() {
        BannerServer(null).use { server ->
            val activity = launchApp()
            // A fixed two-second wait is used because no event signals that there is no banner;
            // waitUntil keeps the looper running in the meantime.
            val end = System.currentTimeMillis() + 2000
            waitUntil { System.currentTimeMillis() > end }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.adCard).visibility)
            // A click on the hidden card's button must not report anything or open anything.
            activity.findViewById<View>(R.id.adButton).performClick()
            assertTrue(server.tracked.isEmpty())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
