/*
 * Stand-in for the network library: one GET, whose answer's body is read no faster than
 * the throttle speed in bytes per second (0: no limit).
 */
package com.bytedance.ttnet

import app.base.NameValueHeader
import app.base.NetResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class NetCall(
    private val url: String,
    private val headers: List<NameValueHeader>,
    private var throttleNetSpeed: Long
) {
    @Volatile
    private var connection: HttpURLConnection? = null

    @Volatile
    private var canceled = false
    private var throttleStart = System.nanoTime()
    private var throttleBytes = 0L

    fun execute(): NetResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        headers.forEach { conn.setRequestProperty(it.name(), it.value()) }
        val code = conn.responseCode
        val stream = (if (code >= 400) conn.errorStream else conn.inputStream) ?: ByteArrayInputStream(ByteArray(0))
        val responseHeaders = conn.headerFields.filterKeys { it != null }
            .flatMap { (name, values) -> values.map { NameValueHeader(name, it) } }
        return NetResponse(code, responseHeaders, NetResponse.Body(ThrottledStream(stream)))
    }

    fun cancel() {
        canceled = true
        connection?.disconnect()
    }

    fun isCanceled() = canceled

    @Synchronized
    fun setThrottleNetSpeed(speed: Long) {
        throttleNetSpeed = speed
        throttleStart = System.nanoTime()
        throttleBytes = 0L
    }

    /** How long to wait once bytes more are read, so that all read since the speed was set keep to it. */
    @Synchronized
    private fun delayNanos(bytes: Int): Long {
        if (throttleNetSpeed <= 0) return 0L
        throttleBytes += bytes
        return throttleStart + throttleBytes * 1_000_000_000L / throttleNetSpeed - System.nanoTime()
    }

    private inner class ThrottledStream(input: InputStream) : FilterInputStream(input) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val speed = throttleNetSpeed
            val n = super.read(b, off, if (speed > 0) minOf(len.toLong(), maxOf(1L, speed / 10)).toInt() else len)
            if (n > 0) {
                val delay = delayNanos(n)
                if (delay > 0) Thread.sleep(delay / 1_000_000L, (delay % 1_000_000L).toInt())
            }
            return n
        }
    }
}
