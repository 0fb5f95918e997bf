/*
 * Stand-in for the settings library: makes the config when it is first needed.
 */
package com.bytedance.news.common.settings

interface LazyConfig {
    fun create(): SettingsConfig
}
