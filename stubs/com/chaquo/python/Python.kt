// Stand-in for Chaquopy's com.chaquo.python.Python (no registry serves Chaquopy): only the members
// that the app calls. Modules are run as Chaquopy runs them in the app, from src/main/python, but by
// this machine's Python 3 (the system one, where Debian's yt-dlp is installed); the system
// properties chaquopy.python and chaquopy.path override the interpreter and the module folder.
package com.chaquo.python

import java.io.File

class Python private constructor() {
    fun getModule(name: String): PyObject = PyObject.module(name)

    companion object {
        @Volatile private var instance: Python? = null

        internal val interpreter: String
            get() = System.getProperty("chaquopy.python")
                ?: "/usr/bin/python3".takeIf { File(it).canExecute() } ?: "python3"
        internal val path: String get() = System.getProperty("chaquopy.path") ?: "src/main/python"

        @JvmStatic fun isStarted(): Boolean = instance != null

        // The platform is ignored here, while Chaquopy uses the context to find the app's files.
        @JvmStatic @Synchronized fun start(platform: Platform) {
            check(instance == null) { "Python already started" }
            instance = Python()
        }

        @JvmStatic fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }

    abstract class Platform
}
