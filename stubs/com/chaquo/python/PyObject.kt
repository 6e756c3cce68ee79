// Stand-in for Chaquopy's com.chaquo.python.PyObject: a module, or the text of a call's return
// value. callAttr runs the module's function in a Python 3 process; the arguments go in as JSON.
package com.chaquo.python

import org.json.JSONArray

class PyObject private constructor(private val moduleName: String?, private val text: String) {
    fun callAttr(name: String, vararg args: Any?): PyObject {
        // A returned value keeps only its text, so calling its methods throws here, while Chaquopy
        // would run them.
        val module = moduleName ?: throw PyException("'str' object has no attribute '$name'")
        val script = "import sys, json, importlib\n" +
            "sys.path.insert(0, sys.argv[1])\n" +
            "result = getattr(importlib.import_module(sys.argv[2]), sys.argv[3])(*json.loads(sys.argv[4]))\n" +
            "sys.stdout.write(str(result))\n"
        val process = ProcessBuilder(
            Python.interpreter, "-c", script, Python.path, module, name, JSONArray(args.toList()).toString(),
        ).start()
        val err = StringBuilder()
        val errReader = Thread { err.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        val out = process.inputStream.bufferedReader().readText()
        errReader.join()
        if (process.waitFor() != 0) throw PyException(err.toString().trim().lines().lastOrNull().orEmpty())
        return PyObject(null, out)
    }

    override fun toString(): String = text

    class PyException(message: String) : RuntimeException(message)

    companion object {
        internal fun module(name: String) = PyObject(name, "<module '$name'>")
    }
}
