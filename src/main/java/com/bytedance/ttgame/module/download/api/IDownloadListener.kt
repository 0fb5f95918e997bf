/*
 * Callbacks for one download's events: start, progress, pause, delete, success and failure, each
 * given the current status.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(info: DownloadStatusInfo)

    fun onProgress(info: DownloadStatusInfo)

    fun onPause(info: DownloadStatusInfo)

    fun onDelete(info: DownloadStatusInfo)

    fun onSuccess(info: DownloadStatusInfo)

    fun onFailed(info: DownloadStatusInfo)
}
