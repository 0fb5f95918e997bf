/*
 * Controls downloads by url: startDownload takes a config and an optional listener, and pause,
 * resume, delete, query and throttle name the task by its url; obtainDownloadTask returns a handle
 * instead.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadService {
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int

    fun pauseDownload(url: String): Int

    fun resumeDownload(url: String): Int

    fun deleteDownload(url: String): Int

    fun queryDownloadInfo(url: String): DownloadData?

    fun getDownlodingTaskCountMax(): Int

    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean

    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)

    fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask?
}
