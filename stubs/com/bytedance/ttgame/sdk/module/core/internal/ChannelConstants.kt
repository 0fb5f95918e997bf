/*
 * Stand-in for the SDK core's constants: the SDK server's base url is the system property gsdk.server.url, so that
 * a run points it at a server on this machine.
 */
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    @JvmField
    var GSDK_SERVER_URL: String = System.getProperty("gsdk.server.url", "http://localhost:8080/")
}
