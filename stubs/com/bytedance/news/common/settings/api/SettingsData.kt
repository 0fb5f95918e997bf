/*
 * Stand-in for the settings library: the app's settings, and the user's.
 */
package com.bytedance.news.common.settings.api

import org.json.JSONObject

class SettingsData(val appSettings: JSONObject, val userSettings: JSONObject?)
