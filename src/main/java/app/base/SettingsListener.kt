/*
 * Callback for receiving updated settings data, which may arrive as null.
 */
package app.base

import com.bytedance.news.common.settings.api.SettingsData

interface SettingsListener {
    fun onSettingsUpdate(data: SettingsData?)
}
