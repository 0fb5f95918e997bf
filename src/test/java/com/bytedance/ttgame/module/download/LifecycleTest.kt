/*
 * Checks what starting the module leaves behind: the registered service, the stored module
 * context, a default cap of 5, and the common fields added to monitor events. probeEvent sends an
 * event through DownloadMonitor and parses the extra JSON that the logging MonitorManager wrote.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.DownloadMonitor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LifecycleTest : ModuleTest() {
    private fun probeEvent(): JSONObject {
        DownloadMonitor.getInstance().monitorEvent("probe", JSONObject())
        // Takes the newest MonitorManager log line and parses the JSON that follows extra=.
        return JSONObject(monitorLogs().last().substringAfter("extra="))
    }

    @Test
    fun hostRegistersTheServiceAndStartsTheModule() {
        val service = start()
        assertTrue(service is DownloadService)
        assertNotNull(Lifecycle.moduleContext)
        assertEquals(5, service.getDownlodingTaskCountMax())
        val event = probeEvent()
        assertEquals("example-app", event.getString("app_id"))
        assertEquals(context.packageName, event.getString("package_name"))
        assertEquals("GSDK", event.getString("sdk_name"))
    }

    @Test
    fun monitorDomainsFollowFlavourAndRegion() {
        start()
        try {
            // Without the flavor property no domains are added; with i18n, the region chooses
            // between the America and Singapore domains.
            assertTrue(!probeEvent().has("monitor_domains"))
            System.setProperty("gsdk.flavor", "i18n")
            System.setProperty("gsdk.region", "us")
            assertEquals(DownloadService.AMERICA_DOMAIN, probeEvent().getJSONArray("monitor_domains").getString(0))
            System.setProperty("gsdk.region", "sg")
            assertEquals(DownloadService.SINGAPORE_DOMAIN, probeEvent().getJSONArray("monitor_domains").getString(0))
        } finally {
            System.clearProperty("gsdk.flavor")
            System.clearProperty("gsdk.region")
        }
    }
}
