/*
 * Stand-in for the settings library, which is not published: written from this
 * module's callers. One manager per settings id; an update runs the config's request on a background thread and
 * hands the settings, or null when the request did not succeed, to each listener.
 */
package com.bytedance.news.common.settings

import android.os.Handler
import android.os.Looper
import app.base.SettingsListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class IndividualManager private constructor() {
    companion object {
        private val managers = ConcurrentHashMap<String, IndividualManager>()

        fun obtainManager(id: String): IndividualManager? = managers.getOrPut(id) { IndividualManager() }
    }

    /** Each listener, and whether it is called on the main looper. */
    private val listeners = CopyOnWriteArrayList<Pair<SettingsListener, Boolean>>()

    @Volatile
    private var lazyConfig: LazyConfig? = null

    fun init(config: LazyConfig) {
        lazyConfig = config
    }

    fun registerListener(listener: SettingsListener, mainThread: Boolean) {
        listeners.add(Pair(listener, mainThread))
    }

    fun unregisterListener(listener: SettingsListener) {
        listeners.removeAll { it.first === listener }
    }

    /** This library keeps no cache, so every update requests, forced or not. */
    fun updateSettings(force: Boolean) {
        val config = lazyConfig ?: return
        thread(name = "settings-update") {
            val response = config.create().requestService.request()
            val data = if (response.success) response.settingsData else null
            for ((listener, mainThread) in listeners) {
                if (mainThread) {
                    Handler(Looper.getMainLooper()).post { listener.onSettingsUpdate(data) }
                } else {
                    listener.onSettingsUpdate(data)
                }
            }
        }
    }
}
