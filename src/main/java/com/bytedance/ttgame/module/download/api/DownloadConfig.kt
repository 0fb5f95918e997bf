package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * 一个下载任务的配置
 */
class DownloadConfig(
    val context: Context,
    val url: String,
    val taskKey: String? = null,
    val fileName: String? = null,
    val filePath: String? = null,
    val md5Value: String? = null,
    val urlList: List<String>? = null,
    val expectFileLength: Long = 0L,
    val onlyWifi: Boolean = false,
    val throttleNetSpeed: Long = 0L,
    val preCheckFileLength: Boolean = false
)
