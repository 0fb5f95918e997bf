/*
 * Stand-in for the SDK framework's app log: holds the device id that the host's device registration gives.
 */
package com.bytedance.ttgame.framework.module.applog

class AppLogContext private constructor() {
    @Volatile
    var serverDeviceId: String = ""

    companion object {
        private val instance = AppLogContext()

        fun getInstance() = instance
    }
}
