/*
 * Stand-in for the network library, which is not published: written from this module's
 * callers. NetworkApi sends each request with the JDK's HttpURLConnection.
 */
package com.bytedance.ttnet

import app.base.NameValueHeader
import com.bytedance.ttnet.http.RequestContext
import java.net.URLEncoder

interface INetworkApi {
    fun downloadFile(
        addCommonParams: Boolean,
        maxLength: Int,
        path: String,
        queryMap: Map<String, String>,
        headers: List<NameValueHeader>,
        requestContext: RequestContext
    ): NetCall?
}

/**
 * The api for one host, as ApiFactory creates it
 */
class NetworkApi(private val host: String) : INetworkApi {
    // addCommonParams: this library has no common parameters to add; maxLength: the downloader reads what it needs
    override fun downloadFile(
        addCommonParams: Boolean,
        maxLength: Int,
        path: String,
        queryMap: Map<String, String>,
        headers: List<NameValueHeader>,
        requestContext: RequestContext
    ): NetCall {
        val query = queryMap.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = if (query.isEmpty()) host + path else "$host$path?$query"
        return NetCall(url, headers, requestContext.throttle_net_speed)
    }
}
