// Stand-in for Chaquopy's AndroidPlatform (see ../Python.kt): the stand-in needs nothing from the
// context.
package com.chaquo.python.android

import android.content.Context

/**
 * The context is ignored.
 */
class AndroidPlatform(context: Context)
