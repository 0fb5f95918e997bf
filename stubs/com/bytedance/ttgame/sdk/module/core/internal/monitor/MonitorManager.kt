/*
 * Stand-in for the SDK core's monitor: where the SDK sends each event to its monitoring service, this writes it to
 * the log under the tag MonitorManager.
 */
package com.bytedance.ttgame.sdk.module.core.internal.monitor

import android.util.Log
import org.json.JSONObject

enum class MonitorManager {
    INSTANCE;

    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        Log.i("MonitorManager", "$serviceName category=$category metric=$metric extra=$extra")
    }
}
