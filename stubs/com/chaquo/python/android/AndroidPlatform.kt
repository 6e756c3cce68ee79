// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: the platform handed to
// Python.start; the stand-in needs nothing from the context.
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(val context: Context) : Python.Platform()
