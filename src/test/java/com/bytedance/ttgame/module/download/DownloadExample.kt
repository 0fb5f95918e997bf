/*
 * Shows how a host wires the module in and runs one download of the url given as the url system
 * property. startModule registers DownloadService with ModuleManager and runs Lifecycle.onInit. It
 * then takes the service back out of the registry, the same path every ModuleTest uses. idleUntil
 * is shared by all the tests: Robolectric runs main-looper tasks only when the test idles the
 * looper, so waiting for a callback means draining it in a loop.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.os.Looper
import app.base.ModuleContext
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: registers the module's service, starts the module, and downloads -Durl=... through it.
 * Run: mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/file.bin
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    companion object {
        fun startModule(context: Context): IDownloadService {
            // The service must be registered before getService below, or the !! throws.
            ModuleManager.registerService(IDownloadService::class.java, DownloadService())
            // The appId and packageName given here come back as app_id and package_name in monitor
            // events, as LifecycleTest checks.
            Lifecycle().onInit(ModuleContext(context, SdkConfig("example-app", context.packageName)))
            return ModuleManager.getService(IDownloadService::class.java)!!
        }

        /** Runs what background threads posted to the main looper until done() or the time runs out. */
        fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean): Boolean {
            // A wall-clock deadline; the loop ends early as soon as done() holds.
            val end = System.currentTimeMillis() + timeoutMillis
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                // The short sleep lets the download threads make progress between drains.
                Thread.sleep(10)
            }
            // done() is checked once more, so a condition met right at the deadline still counts
            // as success.
            return done()
        }
    }

    @Test
    fun download() {
        // Without the property the test fails at once with the hint for the command line.
        val url = System.getProperty("url") ?: error("give the url to download as -Durl=...")
        val context = RuntimeEnvironment.getApplication()
        val service = startModule(context)
        // Set by onSuccess or onFailed to end the wait below.
        var ended = false
        service.startDownload(DownloadConfig(context, url), object : IDownloadListener {
            override fun onStart(info: DownloadStatusInfo) = println("onStart $info")
            override fun onProgress(info: DownloadStatusInfo) = println("onProgress $info")
            override fun onPause(info: DownloadStatusInfo) = println("onPause $info")
            override fun onDelete(info: DownloadStatusInfo) = println("onDelete $info")
            override fun onSuccess(info: DownloadStatusInfo) {
                println("onSuccess $info")
                ended = true
            }

            override fun onFailed(info: DownloadStatusInfo) {
                println("onFailed $info")
                ended = true
            }
        })
        // Waits up to ten minutes for a real download, then prints the final record, or null if
        // there is none.
        idleUntil(600_000) { ended }
        println("queryDownloadInfo ${service.queryDownloadInfo(url)}")
    }
}
