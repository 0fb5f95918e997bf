/*
 * App details that DownloadMonitor adds to each event; getContext is the only member it does not
 * read.
 */
package app.optional.download

import android.content.Context

/**
 * 下载监控上报时附带的应用信息
 */
interface DownloadMonitorConfig {
    fun getVersionCode(): Long

    fun getServerDeviceId(): String

    fun getAppId(): String

    fun getSdkName(): String

    fun getContext(): Context?

    fun getPackageName(): String

    fun isI18n(): Boolean

    /**
     * Null means monitor_domains is left out of the event.
     */
    fun getMonitorDomains(): Array<String>?
}
