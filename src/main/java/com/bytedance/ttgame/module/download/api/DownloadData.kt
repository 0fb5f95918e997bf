package com.bytedance.ttgame.module.download.api

/**
 * 按 url 查询到的下载信息
 */
data class DownloadData(
    val savePath: String,
    val status: Int,
    val key: String,
    val currentSize: Long,
    val totalSize: Long
)
