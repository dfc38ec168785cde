// Stand-in for the app's notification hub, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves the pending notes that WaslPollWorker reads. It records nothing else.
package iq.wasl.hub

import com.sun.net.httpserver.HttpServer
import iq.wasl.app.WaslPoll
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Serves GET [WaslPoll.PATH] to the bearer of `Notify KEY`: the notes held after the `after` cursor. */
class NotesHub(private val key: String) : AutoCloseable {
    /** The notes held, each a JSON object's text, numbered from 1 in the order they came. */
    private val notes = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(WaslPoll.PATH) { ex ->
            val after = ex.requestURI.query?.split('&')
                ?.firstOrNull { it.startsWith("after=") }?.removePrefix("after=")?.toIntOrNull() ?: 0
            val held = notes.toList()
            val (code, body) = when {
                ex.requestURI.path != WaslPoll.PATH || ex.requestMethod != "GET" -> 404 to ""
                ex.requestHeaders.getFirst("Authorization") != "Notify $key" -> 401 to ""
                else -> 200 to "{\"notes\":[${held.drop(after).joinToString(",")}],\"cursor\":\"${held.size}\"}"
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun add(note: String) {
        notes.add(note)
    }

    override fun close() = server.stop(0)
}
