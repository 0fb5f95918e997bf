/*
 * Tests the module's use of the SDK settings server, which the loopback server answers at its
 * settings path. A successful answer carries gsdk_download_config, whose
 * max_downloading_task_count reaches both the service's cap and the downloader's settings. A
 * failed or data-less answer leaves the cap at the default of 5 and logs "settingsData is null".
 * Settings arrive after start() returns, so each test polls with idleUntil.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.module.download.DownloadExample.Companion.idleUntil
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class SettingsMonitorTest : ModuleTest() {
    /**
     * Shaped like the settings response: data.settings holds the app settings, here only a cap of
     * 3.
     */
    private val settings = """{"message":"success","data":{"settings":{"gsdk_download_config":""" +
        """{"max_downloading_task_count":3}},"vid_info":{}}}"""

    @Test
    fun settingsFromTheServerAreApplied() {
        server.settings = settings
        val service = start()
        assertTrue(idleUntil { service.getDownlodingTaskCountMax() == 3 })
        // The applied settings also carry setting_tag GSDK and monitor_download_io 1 alongside
        // what the server sent.
        val applied = DownloadComponentManager.getDownloadSetting().get()
        assertEquals("GSDK", applied.getString("setting_tag"))
        assertEquals(1, applied.getInt("monitor_download_io"))
        assertEquals(3, applied.getInt("max_downloading_task_count"))
    }

    @Test
    fun failedSettingsLeaveTheCapAtFive() {
        // An error message and a success without data must both count as failure.
        for (answer in listOf("""{"message":"error"}""", """{"message":"success"}""")) {
            ShadowLog.clear()
            server.settings = answer
            // start() runs again on each pass, registering a new service and running init again.
            val service = start()
            assertTrue(answer, idleUntil {
                ShadowLog.getLogsForTag(DownloadService.TAG).any { "settingsData is null" in it.msg }
            })
            assertEquals(5, service.getDownlodingTaskCountMax())
        }
    }

    @Test
    fun aDownloadIsReportedToTheMonitor() {
        server.settings = settings
        val service = start()
        assertTrue(idleUntil { service.getDownlodingTaskCountMax() == 3 })
        server.files["m.bin"] = ByteArray(1_000)
        download(service, config("m.bin"))
        // single fails unless the event was logged exactly once.
        fun event(name: String) = JSONObject(monitorLogs().single { it.startsWith(name) }.substringAfter("extra="))
        val io = event("download_io")
        // The test expects status -3 in the download_io event for this completed download.
        assertEquals(-3, io.getInt("status"))
        assertEquals(1_000, io.getInt("total_bytes"))
        assertEquals("example-app", io.getString("app_id"))
        // The status-all event nests the download's url in its own extra object.
        assertEquals(server.url("m.bin"), event("gsdk_download_status_all").getJSONObject("extra").getString("url"))
    }
}
