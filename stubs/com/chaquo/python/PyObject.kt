// Stand-in for Chaquopy's PyObject (see Python.kt): a value that a Python call returned, as its
// str() and, for a list or tuple, its items; or a module; or a Java object handed to Python.
package com.chaquo.python

class PyObject internal constructor(
    private val str: String,
    private val items: List<PyObject>? = null,
    private val module: String? = null,
    internal val javaObject: Any? = null
) {
    /**
     * Only modules take calls here, while Chaquopy's callAttr calls a method of any Python object.
     */
    fun callAttr(name: String, vararg args: Any?): PyObject =
        Python.getInstance().call(checkNotNull(module) { "$str is not a module" }, name, args)

    fun asList(): List<PyObject> = items ?: throw ClassCastException("$str is not a list")

    override fun toString(): String = str

    companion object {
        @JvmStatic
        fun fromJava(obj: Any): PyObject = PyObject(obj.toString(), javaObject = obj)
    }
}
