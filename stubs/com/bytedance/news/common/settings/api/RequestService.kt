/*
 * Stand-in for the settings library: fetches the settings.
 */
package com.bytedance.news.common.settings.api

interface RequestService {
    fun request(): Response
}
