// Stand-in for the video platforms' asynchronous task API (DashScope's 万相 video synthesis), for tests and the
// start command: it listens on 127.0.0.1 only. A submitted task is finished on its first poll; its video is a
// small MP4 box file whose length and bytes are computed from the request (duration and prompt).
package com.ixratix.jixunying.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress

/**
 * Serves `POST /api/v1/services/aigc/video-generation/video-synthesis` (gives a task id), `GET /api/v1/tasks/{id}`
 * (PENDING until polled, then SUCCEEDED with the video's address and seconds), `POST /api/v1/tasks/{id}/cancel`,
 * `GET /video/{id}.mp4`, and the reference media's upload: `GET /api/v1/uploads` (a policy naming the model) and
 * `POST /oss` (keeps the form's key).
 */
class VideoStub : AutoCloseable {
    private class Task(val body: JsonObject, var status: String = "PENDING")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tasks = LinkedHashMap<String, Task>()
    /** The provider's base URL (the video path builds its paths from the site root). */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1"
    private val root get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** The submitted tasks' bodies, in order. */
    val submitted: List<JsonObject> get() = synchronized(tasks) { tasks.values.map { it.body } }
    /** The uploaded files' keys, in order. */
    val uploaded = mutableListOf<String>()

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.endsWith("/video-generation/video-synthesis") -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val id = synchronized(tasks) { "vt${tasks.size + 1}".also { tasks[it] = Task(body) } }
                send(ex, buildJsonObject {
                    put("request_id", "r$id")
                    putJsonObject("output") { put("task_id", id); put("task_status", "PENDING") }
                }.toString())
            }
            path.startsWith("/api/v1/tasks/") -> {
                val id = path.removePrefix("/api/v1/tasks/").substringBefore('/')
                val t = synchronized(tasks) { tasks[id] } ?: return notFound(ex)
                if (path.endsWith("/cancel")) t.status = "CANCELED"
                else if (t.status == "PENDING") t.status = "SUCCEEDED"
                send(ex, buildJsonObject {
                    put("request_id", "q$id")
                    putJsonObject("output") {
                        put("task_id", id); put("task_status", t.status)
                        if (t.status == "SUCCEEDED") put("video_url", "$root/video/$id.mp4")
                    }
                    if (t.status == "SUCCEEDED") putJsonObject("usage") { put("output_video_duration", seconds(t.body)); put("duration", seconds(t.body)) }
                }.toString())
            }
            path == "/api/v1/uploads" -> send(ex, buildJsonObject {
                val model = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("model=") }?.substringAfter('=').orEmpty()
                putJsonObject("data") {
                    put("upload_host", "$root/oss"); put("upload_dir", "uploads/$model")
                    listOf("oss_access_key_id", "signature", "policy", "x_oss_object_acl", "x_oss_forbid_overwrite").forEach { put(it, "$it-$model") }
                }
            }.toString())
            path == "/oss" -> {
                val form = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
                val key = Regex("name=\"?key\"?[^\n]*\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").find(form)?.groupValues?.get(1) ?: return notFound(ex)
                synchronized(uploaded) { uploaded += key }
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            path.startsWith("/video/") -> {
                val t = synchronized(tasks) { tasks[path.removePrefix("/video/").removeSuffix(".mp4")] } ?: return notFound(ex)
                val bytes = mp4(t.body)
                ex.responseHeaders.add("Content-Type", "video/mp4")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            else -> notFound(ex)
        }
    }

    private fun seconds(body: JsonObject) =
        body["parameters"]?.jsonObject?.get("duration")?.jsonPrimitive?.intOrNull?.takeIf { it > 0 } ?: 5

    /** ftyp + moov/mvhd (timescale 1000, the task's seconds) + mdat (the prompt's bytes, repeated a second each). */
    private fun mp4(body: JsonObject): ByteArray {
        val prompt = body["input"]?.jsonObject?.get("prompt")?.jsonPrimitive?.contentOrNull.orEmpty().ifEmpty { " " }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        fun box(type: String, content: ByteArray) { d.writeInt(8 + content.size); d.write(type.toByteArray()); d.write(content) }
        box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2mp41".toByteArray())
        val mvhd = ByteArrayOutputStream().also { b ->
            DataOutputStream(b).run {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(seconds(body) * 1000)
                writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10))
                intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach { writeInt(it) }
                write(ByteArray(24)); writeInt(2)
            }
        }.toByteArray()
        box("moov", ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(8 + mvhd.size); write("mvhd".toByteArray()); write(mvhd) } }.toByteArray())
        box("mdat", List(seconds(body)) { prompt.toByteArray() }.reduce(ByteArray::plus))
        return out.toByteArray()
    }

    private fun notFound(ex: HttpExchange) { ex.sendResponseHeaders(404, -1); ex.close() }

    override fun close() = server.stop(0)
}
