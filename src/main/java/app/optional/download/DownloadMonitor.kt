/*
 * Receives download monitor events, adds app details from a registered config to them, then
 * forwards them to MonitorManager. The config is set through setMonitorConfig and read again on
 * each event; until one is set, events are logged and dropped.
 */
package app.optional.download

import android.util.Log
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 下载器的监控回调：补上应用信息后交给 MonitorManager 上报
 */
object DownloadMonitor : IDownloadMonitorListener {
    private const val TAG = "DownloadMonitor"

    /**
     * Volatile so a config set on one thread is visible to threads calling monitorEvent.
     */
    @Volatile
    private var config: DownloadMonitorConfig? = null

    fun getInstance() = this

    fun setMonitorConfig(config: DownloadMonitorConfig?) {
        this.config = config
    }

    override fun monitorEvent(eventName: String, event: JSONObject) {
        // Read once into a local so a concurrent setMonitorConfig cannot swap the config partway
        // through an event.
        val config = config
        if (config == null) {
            Log.w(TAG, "drop monitor event $eventName, monitor config is null")
            return
        }
        event.put("app_id", config.getAppId())
        event.put("device_id", config.getServerDeviceId())
        event.put("version_code", config.getVersionCode())
        event.put("package_name", config.getPackageName())
        event.put("sdk_name", config.getSdkName())
        event.put("is_i18n", config.isI18n())
        // The domains field is added only when the config returns a non-null array.
        config.getMonitorDomains()?.let { event.put("monitor_domains", JSONArray(it)) }
        MonitorManager.INSTANCE.monitorEvent(eventName, null, null, event)
    }
}
