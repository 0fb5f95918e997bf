/*
 * Holds one header as a name and value pair; either may be null.
 */
package app.base

class NameValueHeader(private val name: String?, private val value: String?) {
    fun name() = name

    fun value() = value
}
