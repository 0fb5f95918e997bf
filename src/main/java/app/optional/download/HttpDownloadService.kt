/*
 * Provides the downloader library with an HTTP layer built on the app's INetworkApi.
 * downloadWithConnection builds headers, splits the url into host and path, runs a download call
 * synchronously and wraps the response in an AbsDownloadHttpConnection. The wrapper serves the
 * body stream, header lookup through findHeaderValue, the status code, cancellation and cleanup. A
 * throttle speed can arrive as a request header before the call and be changed later by reflection
 * on the live call. An empty url, a missing API, a null call, a failed execute or a missing body
 * all give null.
 */
package app.optional.download

import android.text.TextUtils
import app.base.ApiFactory
import app.base.NameValueHeader
import app.base.NetResponse
import app.base.NetworkParams
import app.base.UrlParser
import com.bytedance.common.utility.reflect.Reflect
import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.http.RequestContext
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService
import java.io.InputStream

/**
 * 自定义下载网络层
 */
class HttpDownloadService : IDownloadHttpService {
    override fun downloadWithConnection(
        maxBytes: Int,
        url: String?,
        extraHeaders: MutableList<HttpHeader>?
    ): IDownloadHttpConnection? {
        if (TextUtils.isEmpty(url)) return null
        val headers = ArrayList<NameValueHeader>()
        var userAgent = NetworkParams.getUserAgent()
        if (TextUtils.isEmpty(userAgent)) {
            // An empty user agent becomes the literal "User-Agent" so the header is not blank.
            userAgent += "User-Agent"
        }
        headers.add(NameValueHeader("User-Agent", userAgent))

        var throttleNetSpeed: Long = 0L
        if (extraHeaders != null) {
            for (header: HttpHeader in extraHeaders) {
                // The last extra_throttle_net_speed header wins, and its value must parse as a
                // long or toLong throws. The header is still forwarded to the server with the
                // others.
                if ("extra_throttle_net_speed" == header.name && header.value != null) {
                    throttleNetSpeed = header.value.toLong()
                }
                headers.add(NameValueHeader(header.name, header.value))
            }
        }
        // 增加头部Accept-Encoding，要求服务端不要返回gzip或deflate压缩的内容
        headers.add(NameValueHeader("Accept-Encoding", "identity"))

        // Starts empty and is shared by the url parser and downloadFile.
        val extras = mutableMapOf<String, String>()
        val urlPair = UrlParser.parseUrl(url, extras)
        val host = urlPair.first
        val path = urlPair.second

        val iNetworkApi = ApiFactory.createApi(host, INetworkApi::class.java)
        val requestContext = RequestContext()
        requestContext.throttle_net_speed = throttleNetSpeed
        // If the factory does not return an INetworkApi, the method falls through to null.
        if (iNetworkApi is INetworkApi) {
            val call =
                iNetworkApi.downloadFile(false, maxBytes, path, extras, headers, requestContext) ?: return null
            var resp: NetResponse? = null
            try {
                // Runs synchronously on the caller's thread. Any exception is printed and leads to
                // a null return below.
                resp = call.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val response = resp ?: return null
            val body = response.body()

            if (body != null) {
                // Fetched once, so every getInputStream call returns the same stream that end
                // later closes.
                val inputStream = body.`in`()
                return object : AbsDownloadHttpConnection() {
                    override fun getInputStream(): InputStream {
                        return inputStream
                    }

                    override fun getResponseHeaderField(name: String): String? {
                        return findHeaderValue(response.headers(), name)
                    }

                    override fun getResponseCode(): Int {
                        return response.code()
                    }

                    override fun cancel() {
                        try {
                            call.cancel()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }

                    // Cancels the call unless it is already cancelled, then closes the stream.
                    // Each step has its own try so a failed cancel does not skip the close.
                    override fun end() {
                        try {
                            if (!call.isCanceled()) {
                                call.cancel()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                        try {
                            if (inputStream != null) {
                                inputStream.close()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }

                    override fun setThrottleNetSpeedWhenRunning(throttleNetSpeed: Long) {
                        // Long::class.java is the primitive long type, so reflection looks up
                        // setThrottleNetSpeed(long) on the call object.
                        Reflect.on(call).call("setThrottleNetSpeed", arrayOf<Class<*>?>(Long::class.java), arrayOf<Any?>(throttleNetSpeed))
                    }
                }
            }
        }
        return null
    }

    /**
     * Case-insensitive search where the first matching header wins. A null list or an empty name
     * gives null.
     */
    private fun findHeaderValue(response: List<NameValueHeader>?, name: String?): String? {
        if (response != null && !TextUtils.isEmpty(name)) {
            val iterator = response.iterator()
            while (iterator.hasNext()) {
                val header = iterator.next()
                if (name.equals(header.name(), true)) {
                    return header.value()
                }
            }
        }
        return null
    }
}
