/*
 * Builds a NetworkApi for the host and returns it only when the requested type is NetworkApi or a
 * supertype of it, else null.
 */
package app.base

import com.bytedance.ttnet.NetworkApi

object ApiFactory {
    /**
     * 网络库为 host 实现的 api
     */
    fun <T> createApi(host: String, api: Class<T>): T? {
        return if (api.isAssignableFrom(NetworkApi::class.java)) api.cast(NetworkApi(host)) else null
    }
}
