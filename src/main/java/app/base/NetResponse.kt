/*
 * Wraps a status code, its header list and an optional body whose stream is handed back as is.
 */
package app.base

import java.io.InputStream

class NetResponse(
    private val code: Int,
    private val headers: List<NameValueHeader>,
    private val body: Body?
) {
    fun code() = code

    fun headers() = headers

    fun body() = body

    class Body(private val stream: InputStream) {
        fun `in`(): InputStream = stream
    }
}
