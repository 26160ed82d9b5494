/*
 * Holds the app's one activity: it records a link that arrives by a share or a view intent in
 * pendingUrl, and shows DownloadFragment as the whole screen content.
 */
package ru.solredex.tiktokdownloader

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import ru.solredex.tiktokdownloader.ui.download.DownloadFragment

class MainActivity : FragmentActivity() {

    /** The link shared to the app or opened with it; DownloadFragment puts it in its field. */
    var pendingUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, which recreates saved fragments, so the value is ready
        // when they start.
        pendingUrl = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DownloadFragment.newInstance())
                .commit()
        }
    }
}
