/*
 * Returns the JVM's http.agent user agent, or an empty string when that property is unset.
 */
package app.base

object NetworkParams {
    fun getUserAgent(): String {
        return System.getProperty("http.agent") ?: ""
    }
}
