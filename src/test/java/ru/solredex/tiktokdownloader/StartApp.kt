/*
 * Drives the app from start to finish in a single Robolectric run. It creates the androidx.startup
 * provider and launches MainActivity with the shared link. Then, for each tap, it polls the
 * screen: it starts any service the app requested and clicks a matching dialog item or visible
 * view. After the taps it gives the app one more waiting round, then prints the texts on screen
 * and renders the window to a PNG.
 */
package ru.solredex.tiktokdownloader

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start command, not a test: does the host's part for the app under Robolectric.
 * It shares -Dapp.url to MainActivity, taps each text of -Dapp.taps (comma-separated: a view's text
 * or a dialog item) in turn, runs the main looper and the services that the app starts, then
 * prints the texts on the screen and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartApp {
    /**
     * Marked as a test only so the runner executes it; it asserts nothing.
     */
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Creates the provider under its default authority, so initializers registered with
        // androidx.startup run before the activity starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        // setClass points the intent at MainActivity directly. Without app.url, the extra is empty
        // text.
        val intent = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, System.getProperty("app.url", ""))
        val activity = launchApp(intent)
        // Blank entries are dropped, so "a,,b" taps a and then b.
        val taps = System.getProperty("app.taps", "").split(",").filter { it.isNotBlank() }
        // The extra empty entry never matches anything, so after the last tap the loop just runs
        // the looper and services for the full wait.
        for (tap in taps + "") {
            // Each tap waits for at most app.seconds seconds, 8 by default. If nothing matches in
            // that time, the loop moves on to the next tap.
            val end = System.currentTimeMillis() + System.getProperty("app.seconds", "8").toLong() * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                // nextStartedService removes the request it returns, so each started service is
                // created and started once, with startId 1.
                shadowOf(app).nextStartedService?.let {
                    Robolectric.buildService(Class.forName(it.component!!.className).asSubclass(android.app.Service::class.java), it)
                        .create().startCommand(0, 1)
                }
                // Only a dialog that is still showing counts. items is null for dialogs that have
                // no list.
                val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
                val items = dialog?.let { shadowOf(it).items?.map(CharSequence::toString) }.orEmpty()
                val view = views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == tap }
                when {
                    tap.isEmpty() -> Thread.sleep(50)
                    // A dialog item is chosen over a view with the same text, and break moves on
                    // to the next tap at once.
                    tap in items -> { shadowOf(dialog).clickOnItem(items.indexOf(tap)); break }
                    // isShown needs the view and all its ancestors to be visible, so text inside
                    // hidden layouts is never clicked.
                    view != null && view.isShown -> { view.performClick(); break }
                    else -> Thread.sleep(50)
                }
            }
        }

        println("---- screen ----")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog: AlertDialog ->
            println("[dialog] ${shadowOf(dialog).title}: ${shadowOf(dialog).items?.joinToString(" | ")}")
        }
        views(activity.window.decorView).filter { it is TextView && it.isShown && it.text.isNotEmpty() }
            .forEach { println((it as TextView).text) }
        val root = activity.window.decorView
        // The size comes from the last layout pass; createBitmap throws if the width or height is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so target is resolved against the working directory and must
        // already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- saved target/screen.png ----")
    }

    /**
     * Walks the tree depth-first, parent before children, so the printed texts follow layout
     * order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
