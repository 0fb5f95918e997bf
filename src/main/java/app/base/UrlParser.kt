/*
 * Splits a URL into scheme plus authority and its raw path, decoding each query parameter into the
 * caller's map.
 */
package app.base

import java.net.URI
import java.net.URLDecoder

object UrlParser {
    /**
     * 把 url 拆成 (host, path)，query 参数放进 extras
     */
    fun parseUrl(url: String?, extras: MutableMap<String, String>): Pair<String, String> {
        val uri = URI(url)
        // Empty segments such as those from '&&' are skipped; a repeated key overwrites the
        // earlier value.
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split('=', limit = 2)
            // A segment with no '=' maps to an empty value, so 'a&b=1' yields a to empty and b to
            // 1.
            extras[URLDecoder.decode(pair[0], "UTF-8")] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        return Pair("${uri.scheme}://${uri.rawAuthority}", uri.rawPath ?: "")
    }
}
