/*
 * Stand-in for the settings library: the context and the request service.
 */
package com.bytedance.news.common.settings

import android.content.Context
import com.bytedance.news.common.settings.api.RequestService

class SettingsConfig private constructor(val context: Context?, val requestService: RequestService) {
    class Builder {
        private var context: Context? = null
        private var requestService: RequestService? = null

        fun context(context: Context?) = apply { this.context = context }

        fun requestService(requestService: RequestService) = apply { this.requestService = requestService }

        fun build() = SettingsConfig(context, requireNotNull(requestService) { "requestService is not set" })
    }
}
