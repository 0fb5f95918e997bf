package com.bytedance.ttgame.module.download

import android.content.Context
import app.optional.download.DownloadModuleUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Starts the module as the host does, with the SDK's server and the files on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
    /**
     * Each test gets a fresh server on a new port, and it is stopped in stopServer.
     */
    val server = LoopbackServer()
    lateinit var context: Context

    fun start(): IDownloadService {
        context = RuntimeEnvironment.getApplication()
        // Set before the module starts, so its settings request goes to this server.
        ChannelConstants.GSDK_SERVER_URL = server.baseUrl
        return DownloadExample.startModule(context)
    }

    /**
     * fileName makes the file be saved under the same name that downloaded() looks for.
     */
    fun config(name: String) = DownloadConfig(context, server.url(name), fileName = name)

    fun downloaded(name: String) = File(DownloadModuleUtils.getDownloadDir(context), name)

    /** Starts a download and waits for its end: the listener's last callback is success or failed. */
    fun download(service: IDownloadService, config: DownloadConfig): RecordingListener {
        val listener = RecordingListener()
        service.startDownload(config, listener)
        // Checks the last event, so an earlier callback cannot end the wait before the download
        // finishes.
        assertTrue(DownloadExample.idleUntil { listener.all.lastOrNull()?.first in setOf("success", "failed") })
        return listener
    }

    fun monitorLogs(): List<String> = ShadowLog.getLogsForTag("MonitorManager").map { it.msg }

    @After
    fun stopServer() = server.close()
}
