package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.module.download.DownloadExample.Companion.idleUntil
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadControlTest : ModuleTest() {
    private val bytes = Random(2).nextBytes(30_000)

    /** A download held to 10 000 bytes a second, so that it is still running while the test acts on it. */
    private fun slowConfig(name: String) = DownloadConfig(context, server.url(name), throttleNetSpeed = 10_000)

    @Test
    fun pauseThenResumeGivesTheWholeFile() {
        val service = start()
        server.files["p.bin"] = bytes
        val url = server.url("p.bin")
        val listener = RecordingListener()
        service.startDownload(slowConfig("p.bin"), listener)
        assertTrue(idleUntil { (service.queryDownloadInfo(url)?.currentSize ?: 0) > 0 })
        service.pauseDownload(url)
        assertTrue(idleUntil { listener.last("pause") != null })
        assertEquals(4, listener.last("pause")!!.status)
        assertTrue(service.queryDownloadInfo(url)!!.currentSize < bytes.size)
        service.resumeDownload(url)
        assertTrue(idleUntil { listener.last("success") != null })
        assertArrayEquals(bytes, downloaded("p.bin").readBytes())
        assertTrue(server.requests.any { it.startsWith("/files/p.bin bytes=") })
    }

    @Test
    fun deleteStopsTheTaskAndRemovesItsFiles() {
        val service = start()
        server.files["d.bin"] = bytes
        val url = server.url("d.bin")
        val listener = RecordingListener()
        service.startDownload(slowConfig("d.bin"), listener)
        assertTrue(idleUntil { (service.queryDownloadInfo(url)?.currentSize ?: 0) > 0 })
        service.deleteDownload(url)
        assertTrue(idleUntil { listener.last("delete") != null })
        assertEquals(5, listener.last("delete")!!.status)
        assertEquals(listOf<String>(), downloaded("d.bin").parentFile!!.list()!!.toList())
    }

    @Test
    fun capHoldsASecondDownloadBack() {
        val service = start()
        service.setDownlodingTaskCountMax(50)
        assertEquals(20, service.getDownlodingTaskCountMax())
        service.setDownlodingTaskCountMax(0)
        assertEquals(1, service.getDownlodingTaskCountMax())
        server.files["first.bin"] = bytes
        server.files["second.bin"] = bytes
        val events = CopyOnWriteArrayList<Pair<String, DownloadStatusInfo>>()
        service.startDownload(slowConfig("first.bin"), RecordingListener(events))
        service.startDownload(config("second.bin"), RecordingListener(events))
        assertEquals(0, service.queryDownloadInfo(server.url("second.bin"))!!.status)
        assertTrue(idleUntil { events.count { it.first == "success" } == 2 })
        val order = events.filter { it.first != "progress" }.map { it.first + " " + it.second.fileName }
        assertEquals(listOf("start first.bin", "success first.bin", "start second.bin", "success second.bin"), order)
    }

    @Test
    fun throttleHoldsARunningTransferToTheRate() {
        val service = start()
        server.files["t.bin"] = bytes
        val url = server.url("t.bin")
        val listener = RecordingListener()
        service.startDownload(DownloadConfig(context, url, throttleNetSpeed = 30_000), listener)
        assertTrue(idleUntil { (service.queryDownloadInfo(url)?.currentSize ?: 0) > 0 })
        val started = System.nanoTime()
        service.setThrottleNetSpeed(url, 10_000)
        val left = bytes.size - service.queryDownloadInfo(url)!!.currentSize - 3_000
        assertTrue(idleUntil { listener.last("success") != null })
        assertTrue((System.nanoTime() - started) / 1e9 >= left / 10_000.0)
        assertArrayEquals(bytes, downloaded("t.bin").readBytes())
    }

    @Test
    fun taskHandleSubscribesStartsAndQueries() {
        val service = start()
        server.files["h.bin"] = bytes
        val task = service.obtainDownloadTask(config("h.bin"))!!
        assertSame(task, service.obtainDownloadTask(config("h.bin")))
        val listener = RecordingListener()
        task.subscribe(listener)
        task.start()
        assertTrue(idleUntil { listener.last("success") != null })
        val info = task.queryDownloadInfo()!!
        assertEquals(2 to bytes.size.toLong(), info.status to info.downloadedSize)
        task.delete(true)
        assertFalse(downloaded("h.bin").exists())
    }
}
