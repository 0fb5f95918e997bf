/*
 * Gives the tests a real HTTP peer and a record of the callbacks. LoopbackServer listens on a free
 * loopback port with a cached thread pool. It serves the settings path from settings and every
 * other path from files, by the name after /files/, and logs each request's path with its Range
 * header. RecordingListener appends each callback's name and a copy of its status to a list, which
 * several listeners can share so that events from different downloads keep one order.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Serves /files/NAME (with Range) and the SDK's settings on loopback, and records each request's path and Range. */
class LoopbackServer : AutoCloseable {
    /**
     * Tests add files while server threads read them, hence the concurrent collections.
     */
    val files = ConcurrentHashMap<String, ByteArray>()

    @Volatile
    var settings: String? = null
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, and baseUrl reads that port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { handle(it) }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    fun url(name: String) = "${baseUrl}files/$name"

    private fun handle(exchange: HttpExchange) = exchange.use {
        val path = it.requestURI.path
        val range = it.requestHeaders.getFirst("Range")
        // trim drops the trailing space when there is no Range, so a plain request is recorded as
        // just its path.
        requests.add("$path ${range ?: ""}".trim())
        val body = if (path == "/gsdk/download/settings") settings?.toByteArray() else files[path.removePrefix("/files/")]
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            it.sendResponseHeaders(404, -1)
            return@use
        }
        // Only the open-ended form bytes=N- is understood. For example, bytes=12000- on a
        // 30,000-byte file gives 206 with 18,000 bytes.
        val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        it.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
        // Write failures are ignored because the client may drop the connection mid-body, as a
        // pause or delete does.
        runCatching { it.responseBody.write(body, from, body.size - from) }
    }

    /**
     * stop(0) returns without waiting for exchanges still open.
     */
    override fun close() = server.stop(0)
}

/** Keeps a copy of each callback's status, in order. */
class RecordingListener(private val events: MutableList<Pair<String, DownloadStatusInfo>> = CopyOnWriteArrayList()) :
    IDownloadListener {
    val all: List<Pair<String, DownloadStatusInfo>> get() = events

    fun last(name: String) = events.lastOrNull { it.first == name }?.second

    private fun add(name: String, info: DownloadStatusInfo) {
        // A copy keeps each record as it was at the callback, since DownloadStatusInfo's fields
        // are mutable.
        events.add(name to info.copy())
    }

    override fun onStart(info: DownloadStatusInfo) = add("start", info)
    override fun onProgress(info: DownloadStatusInfo) = add("progress", info)
    override fun onPause(info: DownloadStatusInfo) = add("pause", info)
    override fun onDelete(info: DownloadStatusInfo) = add("delete", info)
    override fun onSuccess(info: DownloadStatusInfo) = add("success", info)
    override fun onFailed(info: DownloadStatusInfo) = add("failed", info)
}
