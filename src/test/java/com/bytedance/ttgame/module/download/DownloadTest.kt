/*
 * Tests whole downloads and the error codes of failed ones against the loopback server, using a
 * seeded 100,000-byte file. md5 is that file's digest as 32 lowercase hex digits, which is the
 * form passed as md5Value. Each test waits, through ModuleTest.download, until success or failed
 * is the last callback, then checks the records and the file on disk.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import java.net.ServerSocket
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DownloadTest : ModuleTest() {
    private val bytes = Random(1).nextBytes(100_000)
    private val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun downloadsTheFileWhoseMd5Matches() {
        val service = start()
        server.files["a.bin"] = bytes
        val listener = download(service, DownloadConfig(context, server.url("a.bin"), md5Value = md5))
        // distinct keeps each name's first appearance, so this checks that start came before any
        // progress and progress before success.
        assertEquals(listOf("start", "progress", "success"), listener.all.map { it.first }.distinct())
        // Success reports progress as exactly 1.0.
        assertEquals(1.0f, listener.last("success")!!.progress)
        assertArrayEquals(bytes, downloaded("a.bin").readBytes())
    }

    @Test
    fun failuresReportTheirErrorCodes() {
        val service = start()
        server.files["a.bin"] = bytes
        val missing = download(service, config("missing.bin")).last("failed")!!
        // A missing file is reported as code 4404 with message error_http_404.
        assertEquals(4404 to "error_http_404", missing.errorCode to missing.errorMsg)
        // Thirty-two zeros is a well-formed MD5 that does not match, so the run fails with 2001
        // and the next line checks that the file was removed.
        val badMd5 = download(service, DownloadConfig(context, server.url("a.bin"), md5Value = "0".repeat(32)))
        assertEquals(2001 to "error_md5_invalid", badMd5.last("failed")!!.let { it.errorCode to it.errorMsg })
        assertFalse(downloaded("a.bin").exists())
        // Each remaining run uses a.bin's url again, but with its own taskKey.
        val wrongLength = download(
            service,
            DownloadConfig(context, server.url("a.bin"), taskKey = "length", expectFileLength = 5, preCheckFileLength = true)
        ).last("failed")!!
        assertEquals(2000, wrongLength.errorCode)
        // The test expects 3002 here, because there is no Wi-Fi connection in this environment.
        val noWifi = download(service, DownloadConfig(context, server.url("a.bin"), taskKey = "wifi", onlyWifi = true))
        assertEquals(3002, noWifi.last("failed")!!.errorCode)
    }

    @Test
    fun deadUrlFallsBackToTheBackupUrl() {
        val service = start()
        server.files["b.bin"] = bytes
        // Binding port 0 and closing the socket at once gives a free port on which nothing
        // listens, so the main url is refused.
        val deadPort = ServerSocket(0).use { it.localPort }
        val config = DownloadConfig(
            context, "http://127.0.0.1:$deadPort/files/b.bin", fileName = "b.bin", urlList = listOf(server.url("b.bin"))
        )
        // currentUrl names the backup url that succeeded.
        assertEquals(server.url("b.bin"), download(service, config).last("success")!!.currentUrl)
        assertArrayEquals(bytes, downloaded("b.bin").readBytes())
    }

    @Test
    fun queryGivesTheFinishedDownload() {
        val service = start()
        server.files["a.bin"] = bytes
        download(service, config("a.bin"))
        // 2 is the finished status, the key is the file name given in the config, and savePath is
        // the directory rather than the file.
        assertEquals(
            DownloadData(downloaded("a.bin").parent, 2, "a.bin", 100_000L, 100_000L),
            service.queryDownloadInfo(server.url("a.bin"))
        )
    }
}
