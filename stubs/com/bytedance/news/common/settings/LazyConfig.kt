/*
 * Stand-in for the settings library (com.bytedance.news.common.settings): makes the config when it is first needed.
 */
package com.bytedance.news.common.settings

interface LazyConfig {
    fun create(): SettingsConfig
}
