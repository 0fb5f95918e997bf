/*
 * On module init, stores the module context in a static field and starts the download service's
 * monitor, settings and downloader setup.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.IDownloadService
import app.base.ModuleContext
import kotlin.jvm.JvmField

class Lifecycle : ModuleLifecycle {
    companion object {
        @JvmField
        var moduleContext: ModuleContext? = null
    }

    override fun onInit(subModuleContext: ModuleContext) {
        moduleContext = subModuleContext

        // The cast requires that the registered `IDownloadService` is this `DownloadService`; any
        // other implementation throws `ClassCastException` here.
        val downloadService =
            ModuleManager.getService(IDownloadService::class.java) as DownloadService
        downloadService.initDownloadMonitor(subModuleContext.context, subModuleContext.sdkConfig)
    }
}
