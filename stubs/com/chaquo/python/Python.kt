// Stand-in for Chaquopy's runtime, which is not served for the JVM: one Debian python3 process for
// the whole JVM runs the app's Python modules through stubs/chaquopy_bridge.py. The setting
// -Dchaquopy.python names another interpreter.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class Python private constructor() {

    private val moduleDir: File = Files.createTempDirectory("python").toFile()
    private val process: Process
    private val ids = AtomicInteger()
    private val replies = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
    private val javaObjects = ConcurrentHashMap<Int, Any>()

    init {
        val bridge = File(moduleDir, "chaquopy_bridge.py")
        bridge.writeBytes(resource("chaquopy_bridge.py")!!)
        process = ProcessBuilder(System.getProperty("chaquopy.python", "/usr/bin/python3"), "-u", bridge.path, moduleDir.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Thread(::readAnswers, "python-bridge").apply { isDaemon = true }.start()
    }

    /**
     * Chaquopy imports the module here and throws if it is missing, but this stub only copies the
     * file, so an import error shows at the first call.
     */
    fun getModule(name: String): PyObject {
        resource("$name.py")?.let { File(moduleDir, "$name.py").writeBytes(it) }
        return PyObject("<module '$name'>", module = name)
    }

    internal fun call(module: String, name: String, args: Array<out Any?>): PyObject {
        val id = ids.incrementAndGet()
        val handles = mutableListOf<Int>()
        val encoded = args.map { arg ->
            val javaObject = (arg as? PyObject)?.javaObject
            if (javaObject != null) {
                val handle = ids.incrementAndGet().also { handles += it }
                javaObjects[handle] = javaObject
                buildJsonObject { put("java", handle) }
            } else when (arg) {
                null -> JsonNull
                is Number -> JsonPrimitive(arg)
                is Boolean -> JsonPrimitive(arg)
                else -> JsonPrimitive(arg.toString())
            }
        }
        val reply = CompletableFuture<JsonObject>().also { replies[id] = it }
        send(buildJsonObject {
            put("call", id)
            put("module", module)
            put("name", name)
            put("args", JsonArray(encoded))
        })
        try {
            val answer = reply.get()
            // Chaquopy throws PyException for a Python error, but this stub throws a plain
            // RuntimeException.
            answer["error"]?.let { throw RuntimeException(it.jsonPrimitive.content) }
            return decode(answer["value"]!!)
        } finally {
            handles.forEach { javaObjects.remove(it) }
        }
    }

    /**
     * Only str() and list items come back, not the live Python object that Chaquopy's PyObject
     * refers to.
     */
    private fun decode(value: JsonElement): PyObject = PyObject(
        value.jsonObject["str"]!!.jsonPrimitive.content,
        value.jsonObject["list"]?.jsonArray?.map(::decode)
    )

    @Synchronized
    private fun send(message: JsonObject) {
        process.outputStream.write((message.toString() + "\n").toByteArray())
        process.outputStream.flush()
    }

    private fun readAnswers() {
        process.inputStream.bufferedReader().forEachLine { line ->
            val message = Json.parseToJsonElement(line).jsonObject
            val reply = message["reply"]
            if (reply != null) {
                replies.remove(reply.jsonPrimitive.int)?.complete(message)
            } else {
                val error = try {
                    callJava(message)
                    null
                } catch (e: Throwable) {
                    (e.cause ?: e).toString()
                }
                send(buildJsonObject {
                    put("returned", message["callback"]!!.jsonPrimitive.int)
                    put("error", error)
                })
            }
        }
        replies.values.forEach { it.completeExceptionally(IllegalStateException("python3 has ended")) }
    }

    /** Calls a method of a Java object that Python was handed, with Python's values as its parameters. */
    private fun callJava(message: JsonObject) {
        val target = javaObjects[message["handle"]!!.jsonPrimitive.int]!!
        val args = message["args"]!!.jsonArray
        val method = target.javaClass.methods.first {
            it.name == message["method"]!!.jsonPrimitive.content && it.parameterCount == args.size
        }
        method.isAccessible = true
        // Java methods called from Python take only ints, longs and strings here, and their
        // results are dropped.
        method.invoke(target, *method.parameterTypes.mapIndexed { i, type ->
            val value = args[i].jsonPrimitive
            when (type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.int
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> value.long
                else -> value.content
            }
        }.toTypedArray())
    }

    private fun resource(name: String): ByteArray? =
        Python::class.java.classLoader.getResourceAsStream(name)?.use { it.readBytes() }

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted(): Boolean = instance != null

        @JvmStatic
        @Synchronized
        fun start(platform: AndroidPlatform) {
            check(instance == null) { "Python already started" }
            instance = Python()
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }
}
