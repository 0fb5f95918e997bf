package com.bytedance.ttgame.module.download.api

/**
 * 下载回调与任务查询给出的状态
 */
data class DownloadStatusInfo(
    var status: Int = 0,
    var url: String? = null,
    var currentUrl: String? = null,
    var filePath: String? = null,
    var fileName: String? = null,
    var downloadedSize: Long = 0L,
    var totalSize: Long = 0L,
    var progress: Float = 0f,
    var errorCode: Int? = null,
    var errorMsg: String? = null,
    var extraErrorCode: Int? = null,
    var extraErrorMsg: String? = null
)
