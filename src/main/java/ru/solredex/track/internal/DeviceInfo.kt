/*
 * Supplies each event's device fields, read again on every access; locale is a language tag such
 * as en-US.
 */
package ru.solredex.track.internal

import android.os.Build
import java.util.Locale

internal object DeviceInfo {
    val osVersion: String get() = "Android ${Build.VERSION.RELEASE}"
    val locale: String get() = Locale.getDefault().toLanguageTag()
    val deviceModel: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"
}
