/*
 * A handle on one download: start, pause or delete it, re-throttle it, subscribe a listener.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    fun queryDownloadInfo(): DownloadStatusInfo?

    fun setThrottleNetSpeed(throttleNetSpeed: Long)

    fun subscribe(downloadListener: IDownloadListener)

    fun unSubscribe()
}
