/*
 * Stand-in for the settings library: the answer of a settings request.
 */
package com.bytedance.news.common.settings.api

import org.json.JSONObject

class Response {
    var success = false
    var settingsData: SettingsData? = null
    var vidInfo: JSONObject? = null
}
