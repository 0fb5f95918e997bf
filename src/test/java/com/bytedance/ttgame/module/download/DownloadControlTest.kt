/*
 * Tests control of running downloads against the loopback server: pause and resume, delete, the
 * cap on running tasks, throttling and task handles. Each test starts the module and serves the
 * same seeded 30,000-byte file. It then waits through idleUntil, which pumps the main looper, for
 * the listener's callbacks. startRunning throttles the transfer, to 10,000 bytes per second by
 * default, so the file takes about three seconds and a test can still act on the task while it
 * runs.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.module.download.DownloadExample.Companion.idleUntil
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadService
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadControlTest : ModuleTest() {
    /**
     * Random(2) is seeded, so every run serves the same 30,000 bytes.
     */
    private val bytes = Random(2).nextBytes(30_000)

    /** Starts a throttled download of url and waits until its first bytes are written. */
    private fun startRunning(service: IDownloadService, url: String, speed: Long = 10_000): RecordingListener {
        // The server looks a file up by the last path segment of its url.
        server.files[url.substringAfterLast('/')] = bytes
        val listener = RecordingListener()
        service.startDownload(DownloadConfig(context, url, throttleNetSpeed = speed), listener)
        // Waiting for currentSize above 0 makes sure the transfer has begun before the caller
        // pauses, deletes or throttles it.
        assertTrue(idleUntil { (service.queryDownloadInfo(url)?.currentSize ?: 0) > 0 })
        return listener
    }

    @Test
    fun pauseThenResumeGivesTheWholeFile() {
        val service = start()
        val url = server.url("p.bin")
        val listener = startRunning(service, url)
        service.pauseDownload(url)
        assertTrue(idleUntil { listener.last("pause") != null })
        // The test expects status 4 in the pause callback.
        assertEquals(4, listener.last("pause")!!.status)
        // The paused file is shorter than the whole, so resuming must fetch the rest.
        assertTrue(service.queryDownloadInfo(url)!!.currentSize < bytes.size)
        service.resumeDownload(url)
        assertTrue(idleUntil { listener.last("success") != null })
        assertArrayEquals(bytes, downloaded("p.bin").readBytes())
        // A request with a Range header shows that resuming asked the server for the remainder.
        assertTrue(server.requests.any { it.startsWith("/files/p.bin bytes=") })
    }

    @Test
    fun deleteStopsTheTaskAndRemovesItsFiles() {
        val service = start()
        val url = server.url("d.bin")
        val listener = startRunning(service, url)
        service.deleteDownload(url)
        assertTrue(idleUntil { listener.last("delete") != null })
        // Delete reports status 5, and the download directory must then be empty, with no partial
        // file left.
        assertEquals(5, listener.last("delete")!!.status)
        assertEquals(listOf<String>(), downloaded("d.bin").parentFile!!.list()!!.toList())
    }

    @Test
    fun capHoldsASecondDownloadBack() {
        val service = start()
        // The cap is clamped: 50 reads back as 20 and 0 as 1, so with a cap of 1 the second
        // download has to wait.
        service.setDownlodingTaskCountMax(50)
        assertEquals(20, service.getDownlodingTaskCountMax())
        service.setDownlodingTaskCountMax(0)
        assertEquals(1, service.getDownlodingTaskCountMax())
        server.files["first.bin"] = bytes
        server.files["second.bin"] = bytes
        val events = CopyOnWriteArrayList<Pair<String, DownloadStatusInfo>>()
        val first = DownloadConfig(context, server.url("first.bin"), throttleNetSpeed = 10_000)
        service.startDownload(first, RecordingListener(events))
        service.startDownload(config("second.bin"), RecordingListener(events))
        // Status 0 while the second task waits behind the first.
        assertEquals(0, service.queryDownloadInfo(server.url("second.bin"))!!.status)
        assertTrue(idleUntil { events.count { it.first == "success" } == 2 })
        // Progress events are dropped so that the list shows the second start came only after the
        // first success.
        val order = events.filter { it.first != "progress" }.map { it.first + " " + it.second.fileName }
        assertEquals(listOf("start first.bin", "success first.bin", "start second.bin", "success second.bin"), order)
    }

    @Test
    fun throttleHoldsARunningTransferToTheRate() {
        val service = start()
        val url = server.url("t.bin")
        val listener = startRunning(service, url, 30_000)
        val started = System.nanoTime()
        service.setThrottleNetSpeed(url, 10_000)
        // left is the bytes still to come, less 3,000 of slack for bytes read before the new speed
        // applied. For example, with 6,000 of 30,000 done, left is 21,000, so the rest must take
        // at least 2.1 s.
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
        // Asking again with an equal config must return the very same task object.
        assertSame(task, service.obtainDownloadTask(config("h.bin")))
        val listener = RecordingListener()
        task.subscribe(listener)
        task.start()
        assertTrue(idleUntil { listener.last("success") != null })
        val info = task.queryDownloadInfo()!!
        // A finished task reports status 2 and the whole length.
        assertEquals(2 to bytes.size.toLong(), info.status to info.downloadedSize)
        // delete(true) also removes the downloaded file, which the next line checks.
        task.delete(true)
        assertFalse(downloaded("h.bin").exists())
    }
}
