/*
 * Wraps a settings JSON object so the downloader library reads it back unchanged through `get()`.
 */
package com.bytedance.ttgame.module.download

import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import org.json.JSONObject

internal class DownloadSettingsAdapter(private val settings: JSONObject) : IDownloadSettings {
    override fun get() : JSONObject {
        return settings
    }
}
