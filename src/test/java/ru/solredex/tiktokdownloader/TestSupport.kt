/*
 * Shared helpers for Robolectric tests. launchApp and startApp start MainActivity with its
 * requested permissions granted and remember each controller; closeApps destroys them after a
 * test. waitUntil polls a condition while running the main looper's queued tasks.
 */
package ru.solredex.tiktokdownloader

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until the condition holds, for at most a minute. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        // check throws IllegalStateException with "timed out", which fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives background threads time to post their results to the looper.
        Thread.sleep(10)
    }
}

/** Starts MainActivity with the manifest's permissions granted, as an installed app has them. */
fun launchApp(intent: Intent? = null): MainActivity = startApp(intent).get()

/** As launchApp, giving the controller that drives the activity's lifecycle. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
    shadowOf(app).grantPermissions(*info.requestedPermissions)
    // setup runs create, start, postCreate, resume and visible, so the screen is fully shown on
    // return.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }
}

/**
 * This list lives for the whole process, so closeApps must run after each test or controllers
 * build up across tests.
 */
private val started = mutableListOf<ActivityController<MainActivity>>()

/** Destroys the activities that a test started, so that none of them observes the next test's download. */
fun closeApps() {
    started.forEach { it.close() }
    started.clear()
}
