/*
 * Sets up the download module and exposes its download operations. `initDownloadMonitor`
 * configures monitoring and requests remote download settings once. It then initialises the
 * `Downloader` and applies the concurrency cap. The settings listener fills in default keys,
 * installs the settings in `DownloadComponentManager`, resizes the shared executor, and then
 * unregisters itself. Start, pause, resume, delete, query and throttle calls are passed to
 * `DownloadHelper` by URL. `obtainDownloadTask` caches one wrapper per downloader id.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.optional.download.DownloadHelper
import app.optional.download.DownloadModuleUtils
import app.optional.download.DownloadMonitor
import app.optional.download.DownloadMonitorConfig
import app.optional.download.DownloadSettingKeys
import app.optional.download.DownloadTaskWrapper
import app.optional.download.HttpDownloadService
import app.optional.download.SettingsRequestService
import com.bytedance.news.common.settings.IndividualManager
import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.news.common.settings.SettingsConfig
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder
import app.base.AppUtils
import app.base.SettingsListener
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

class DownloadService : IDownloadService {

    companion object {
        const val TAG = "DownloadService"
        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "monitor-us.example"
        const val SINGAPORE_DOMAIN = "monitor-sg.example"
    }

    /**
     * Holds the last cap that was set, 5 until something changes it. It stays within 1..20 and is
     * used when the executor is not a `ThreadPoolExecutor`.
     */
    private val downloadingTaskCountMax = AtomicInteger(5)

    /**
     * Maps each downloader id to its task wrapper, so repeated lookups for the same key and
     * directory return the same object.
     */
    private var mDownloadTaskMap: ConcurrentHashMap<Int, IDownloadTask> = ConcurrentHashMap()


    private var mIndividualManager: IndividualManager? = null

    /**
     * Runs only once, because every path through `onSettingsUpdate` unregisters the listener, so
     * later settings refreshes are not applied.
     */
    private val mSettingsUpdateListener = object : SettingsListener {
        override fun onSettingsUpdate(data: SettingsData?) {
            if (data == null) {
                Log.e(TAG, "get download settings failed, settingsData is null")
                mIndividualManager?.unregisterListener(this)
                return
            }
            try {
                val jsonObject = data.appSettings

                // A missing config section becomes an empty object, so the default keys below are
                // still installed.
                var downloadSettings = jsonObject.optJSONObject(SETTINGS_ID)
                if (downloadSettings == null) {
                    downloadSettings = JSONObject()
                }
                // `putSetting` only adds keys that are absent, so server values win; a server
                // `monitor_download_io` of 0 stays 0.
                downloadSettings.putSetting("setting_tag", "GSDK")
                downloadSettings.putSetting("monitor_download_connect", 1)
                downloadSettings.putSetting("monitor_download_io", 1)
                downloadSettings.putSetting("download_failed_check_net", 1)

                Log.i(TAG, "onSettingsUpdate, downloadSettings = $downloadSettings")

                DownloadComponentManager.setDownloadSetting(
                    DownloadSettingsAdapter(
                        downloadSettings
                    )
                )

                // An absent key gives 5, and a value such as 30 is clamped to 20 by the setter.
                val downloadingMax = downloadSettings.optInt(
                    DownloadSettingKeys.getMaxTaskCountKey(),
                    5
                )
                setDownlodingTaskCountMax(downloadingMax)
            } catch (e: Exception) {
                Log.e(TAG, "catch JSONException, error message is " + e.message)
            }

            mIndividualManager?.unregisterListener(this)
        }
    }


    /**
     * Order: first the monitor config, then settings registration with an immediate update
     * request, then `Downloader.init`. Last, the stored cap is reapplied to the component
     * executor.
     */
    fun initDownloadMonitor(context: Context?, sdkConfig: SdkConfig?) {
        DownloadHelper.setAppContext(context)
        DownloadMonitor.getInstance().setMonitorConfig(
            DownloadMonitorConfigImpl(
                context,
                sdkConfig
            )
        )

        // If `obtainManager` returns null, no settings are fetched and `mIndividualManager` stays
        // null, so the listener's unregister calls do nothing.
        mIndividualManager = IndividualManager.obtainManager(SETTINGS_ID)?.apply {
            init(object : LazyConfig {
                override fun create(): SettingsConfig {
                    return SettingsConfig.Builder()
                        .context(context)
                        .requestService(SettingsRequestService())
                        .build()
                }
            })
            registerListener(mSettingsUpdateListener, true)
            updateSettings(true)
        }
        Downloader.init(
            DownloaderBuilder(context)
                .downloadMonitorListener(DownloadMonitor.getInstance())
                .httpService(HttpDownloadService())
        )
        // Applies 5, or whatever cap a settings update has already stored, to the executor once
        // the downloader is set up.
        setDownlodingTaskCountMax(downloadingTaskCountMax.get())
    }

    /**
     * Gives the monitor the app's identity; a null `SdkConfig` yields an empty app id and an empty
     * package name.
     */
    private class DownloadMonitorConfigImpl(
        private val context: Context?,
        private val config: SdkConfig?
    ) : DownloadMonitorConfig {
        override fun getVersionCode(): Long {
            return AppUtils.getVersionCode(context)
        }

        override fun getServerDeviceId(): String {
            return AppLogContext.getInstance().serverDeviceId

        }

        override fun getAppId(): String {
            return if (config != null) {
                config.appId
            } else ""
        }

        override fun getSdkName(): String {
            return "GSDK"
        }

        override fun getContext(): Context? {
            return context
        }

        override fun getPackageName(): String {
            return if (config != null) {
                config.packageName
            } else ""
        }

        override fun isI18n(): Boolean {
            return isI18nFlavor()
        }

        /**
         * Only the i18n flavor reports a domain, America or Singapore depending on `I18nUtils`;
         * other flavors return null.
         */
        override fun getMonitorDomains(): Array<String>? {
            return if (isI18nFlavor()) {
                if (I18nUtils.isAmerica()) {
                    arrayOf(AMERICA_DOMAIN)
                } else {
                    arrayOf(SINGAPORE_DOMAIN)
                }
            } else null
        }
    }

    /**
     * Writes the value only when the key is absent, leaving any existing value untouched.
     */
    private fun JSONObject.putSetting(key: String, value: Any) {
        if (!this.has(key)) {
            this.put(key, value)
        }
    }

    /**
     * This method and the URL-based ones below return `DownloadHelper`'s results unchanged.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        return DownloadHelper.download(configInfo, callback)
    }

    override fun pauseDownload(url: String): Int {
        return DownloadHelper.pauseDownload(url)
    }

    override fun resumeDownload(url: String): Int {
        return DownloadHelper.resumeDownload(url)
    }

    override fun deleteDownload(url: String): Int {
        return DownloadHelper.deleteDownload(url)
    }

    override fun queryDownloadInfo(url: String): DownloadData? {
        return DownloadHelper.queryDownload(url)
    }

    /**
     * Reports the executor's real core pool size when it can be read, otherwise the stored cap.
     */
    override fun getDownlodingTaskCountMax(): Int {
        val executorService = DownloadComponentManager.getMixDefaultThreadExecutor()
        return if (executorService is ThreadPoolExecutor) {
            executorService.corePoolSize
        } else {
            downloadingTaskCountMax.get()
        }
    }

    /**
     * Clamps the input to 1..20, so 0 becomes 1, 50 becomes 20 and 8 stays 8. The log line records
     * the requested value, not the clamped one, and the method returns true even if resizing
     * fails.
     */
    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        var count = maxTaskCount
        count = max(1, count)
        count = min(count, 20)
        downloadingTaskCountMax.set(count)
        Timber.tag(TAG).i("setDownloadingTaskCountMax $maxTaskCount")
        try {
            val executorService = DownloadComponentManager.getMixDefaultThreadExecutor()
            if (executorService is ThreadPoolExecutor) {
                val newMax = downloadingTaskCountMax.get()
                // Core and maximum sizes are set to the same cap, fixing the pool size at that
                // value; any exception is caught below.
                executorService.corePoolSize = newMax
                executorService.maximumPoolSize = newMax
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e("catch Exception, error message is " + e.message)
        }
        return true
    }

    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        DownloadHelper.setUrlThrottleNetSpeed(url, throttleNetSpeed)
    }

    override fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask? {
        // An empty file path falls back to the module's default download directory.
        var curDir = downloadConfig.filePath
        if (TextUtils.isEmpty(curDir)) {
            curDir = DownloadModuleUtils.getDownloadDir(downloadConfig.context)
        }
        // A non-empty `taskKey` identifies the task; otherwise the URL does, together with the
        // directory.
        val key = if (!TextUtils.isEmpty(downloadConfig.taskKey)) {
            downloadConfig.taskKey
        } else {
            downloadConfig.url
        }
        val downloadId = Downloader.getInstance(downloadConfig.context).getDownloadId(
            key, curDir
        )
        // An id of 0 is treated as "no id", and no task is created.
        if (downloadId == 0) {
            return null
        }
        var task = mDownloadTaskMap[downloadId]
        // The cached wrapper is updated with the latest config; the cast holds because only
        // `DownloadTaskWrapper` instances are put into the map.
        if (task != null) {
            (task as DownloadTaskWrapper).config = downloadConfig
            return task
        }
        task = DownloadTaskWrapper(downloadConfig, downloadId)
        mDownloadTaskMap[downloadId] = task
        return task

    }
}
