/*
 * Wraps a background download engine so callers can start, pause, resume, delete, throttle and
 * query downloads either by numeric id or by URL/task key, and turns the engine's callbacks and
 * error codes into the caller-facing DownloadStatusInfo. URL-based calls begin with download(),
 * which records the config and listener in requests under the task key (or URL) and then
 * subscribes and starts the task. Later calls look that request up to recompute the same download
 * id from key and save path. appContext is process-wide state, filled lazily from the first config
 * that carries a context, so URL-based calls made before any context is known fail with id 0.
 * DownloadListenerImpl adapts each engine event into one reused status object and forwards it to
 * the caller's listener.
 */
package app.optional.download

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.exception.DownloadHttpException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import com.ss.android.socialbase.downloader.utils.DownloadUtils
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import timber.log.Timber

internal object DownloadHelper {

    /**
     * Returned by toErrorData as the caller-facing code and label. fillStatusDetail stores these
     * in errorCode/errorMsg, while the engine's raw code and message go into the extra fields.
     */
    data class ErrorData(
        val errorCode: Int?,
        val errorMsg: String?
    )

    /**
     * taskKey（或 url）对应的下载请求
     */
    data class DownloadRequest(
        val configInfo: DownloadConfig,
        val callback: IDownloadListener?
    )

    /**
     * Keyed by the task key when it is non-empty, otherwise by the URL; the URL-based methods look
     * up by their url argument, so callers must pass that same key. Entries are written by
     * download and removed only by deleteDownload, so finished or failed tasks keep their entry.
     */
    private val requests = ConcurrentHashMap<String, DownloadRequest>()

    /**
     * Holds the application context rather than whatever context was passed in, so this singleton
     * does not keep an Activity alive. A null argument to setAppContext clears it, after which the
     * next config with a context refills it.
     */
    private var appContext: Context? = null

    /**
     * 保存 Application Context
     */
    fun setAppContext(context: Context?) {
        appContext = context?.applicationContext
    }

    /**
     * 订阅下载
     */
    fun subscribe(context: Context?, id: Int, listener: IDownloadListener?) {
        // Does nothing unless the engine already has a record for this id. For a brand-new task
        // the listener is attached later by start's builder instead.
        if (context == null) {
            Timber.e("DownloadHelper: subscribe failed, context is null")
            return
        }
        val downloadInfo = Downloader.getInstance(context).getDownloadInfo(id)
        if (downloadInfo != null) {
            // 清理当前的Listener
            Downloader.getInstance(context).removeTaskMainListener(id)
            // When the record claims success but the file is gone, no listener is attached here,
            // because start will build a fresh task with its own listener.
            if (!Downloader.getInstance(context).isDownloadSuccessAndFileNotExist(downloadInfo)) {
                // Attaching after removeTaskMainListener leaves exactly one DownloadListenerImpl
                // for the task, so the caller is not notified twice.
                Downloader.getInstance(context).setMainThreadListener(
                    id, DownloadListenerImpl(listener)
                )
            }
        }
    }

    /**
     * 开始下载
     */
    fun start(id: Int, configInfo: DownloadConfig?, listener: IDownloadListener?) {
        // Shared by download and resumeDownload; resumeDownload passes a null config when no
        // request was stored, which ends here.
        if (configInfo == null) {
            Timber.e("DownloadHelper: start failed, configInfo is null")
            return
        }
        if (appContext == null) {
            appContext = configInfo.context.applicationContext
        }
        var filePath = configInfo.filePath
        // An empty configured path falls back to the default download directory. If that is empty
        // too, the failure reaches the caller through listener.onFailed with code 1100 rather than
        // an exception.
        if (TextUtils.isEmpty(filePath)) {
            filePath = DownloadModuleUtils.getDownloadDir(appContext)
        }
        if (TextUtils.isEmpty(filePath)) {
            Timber.e("DownloadHelper: start failed, filePath is empty")
            reportMissingFilePath(configInfo, listener)
            return
        }
        val downloadInfo = Downloader.getInstance(appContext).getDownloadInfo(id)
        // An existing record is reused rather than rebuilt unless it reports success with the file
        // missing.
        if (downloadInfo != null && !Downloader.getInstance(appContext).isDownloadSuccessAndFileNotExist(
                downloadInfo
            )
        ) {
            // A task that is already running is left alone, so repeated start calls do not spawn
            // duplicates.
            if (downloadInfo.isDownloadingStatus) {
                return
            }
            if (Downloader.getInstance(appContext).canResume(downloadInfo.id)) {
                // Status -4 and -1 restart the task and -2 resumes it. Any other status returns
                // without action at the return below, while a task that cannot resume falls
                // through and is built anew.
                when (downloadInfo.status) {
                    -4, -1 -> {
                        Downloader.getInstance(appContext).restart(downloadInfo.id)
                    }

                    -2 -> {
                        Downloader.getInstance(appContext).resume(downloadInfo.id)
                    }
                }
                return
            }
        }
        val builder = Downloader.with(appContext)
        builder.url(configInfo.url)
        builder.taskKey(configInfo.taskKey)
        // Backup URLs are set only for a non-null, non-empty list.
        if (configInfo.urlList != null && configInfo.urlList?.size != 0) {
            builder.backUpUrls(configInfo.urlList)
        }
        if (!configInfo.fileName.isNullOrEmpty()) {
            builder.name(configInfo.fileName)
        } else {
            // Without a file name, the last path segment of the URL is used, e.g.
            // ".../files/game.zip" gives "game.zip". A parse failure is only logged, and the
            // download continues with no name set.
            try {
                val uri = Uri.parse(configInfo.url)
                builder.name(uri.lastPathSegment)
            } catch (e: Throwable) {
                Timber.e("DownloadHelper: start failed, errorMsg is ${e.message}")
            }
        }
        builder.savePath(filePath)
        if (!configInfo.md5Value.isNullOrEmpty()) {
            builder.md5(configInfo.md5Value)
        }
        // Progress callbacks arrive at most once per 1000 ms, and a failing task is retried 3
        // times before onFailed.
        builder.minProgressTimeMsInterval(1000)
        builder.retryCount(3)
        builder.mainThreadListener(DownloadListenerImpl(listener))
        builder.monitorScene("GSDK")
        builder.needSDKMonitor(true)
        builder.expectFileLength(configInfo.expectFileLength)
        builder.onlyWifi(configInfo.onlyWifi)
        builder.throttleNetSpeed(configInfo.throttleNetSpeed)
        // The same settings object is registered for this id and attached to the builder before
        // download() is called.
        val json = buildSettingJson(configInfo)
        DownloadSetting.addTaskDownloadSetting(id, json)
        builder.downloadSetting(json)
        val downloadId = builder.download()
        Downloader.getInstance(appContext).forceDownloadIngoreRecommendSize(downloadId)
    }

    /**
     * 构建下载的定制配置
     */
    private fun buildSettingJson(configInfo: DownloadConfig): JSONObject {
        val json = JSONObject()
        // Encodes preCheckFileLength as 1 or 0; its failure surfaces from toErrorData as 2000
        // "error_pre_check_file_length_failed".
        json.put("force_check_file_length", if (configInfo.preCheckFileLength) 1 else 0)
        return json
    }

    /**
     * 暂停下载
     */
    fun pause(context: Context?, id: Int) {
        if (context == null) {
            Timber.e("DownloadHelper: pause failed, context is null")
            return
        }
        Downloader.getInstance(context).pause(id)
    }

    /**
     * 删除下载
     */
    fun deleteTask(context: Context?, id: Int, deleteFile: Boolean) {
        if (context == null) {
            Timber.e("DownloadHelper: delete failed, context is null")
            return
        }
        // deleteFile decides whether the downloaded file is removed with the task; deleteDownload
        // always passes true.
        Downloader.getInstance(context).cancel(id, deleteFile)
    }

    /**
     * 查询下载信息
     */
    fun queryDownloadInfo(context: Context, id: Int): DownloadStatusInfo? {
        // Translates the engine status into the caller's status codes, the same codes
        // DownloadListenerImpl emits: 1 start/progress, 2 success, 3 failed, 4 paused, 5 canceled.
        val downloadInfo = Downloader.getInstance(context).getDownloadInfo(id)
        if (downloadInfo == null) {
            Timber.e("DownloadHelper: queryDownloadInfo failed, downloadInfo is null")
            return null
        }
        // Mapping: -4→5, -3→2, -2→4, -1→3, 3→0, 4→1, 5→6, 7→7. Any other engine status makes the
        // whole query return null.
        val status = when (downloadInfo.status) {
            -4 -> {
                5
            }

            -3 -> {
                2
            }

            -2 -> {
                4
            }

            -1 -> {
                3
            }

            3 -> {
                0
            }

            4 -> {
                1
            }

            5 -> {
                6
            }

            7 -> {
                7
            }

            else -> {
                Timber.e("DownloadHelper: queryDownloadInfo failed, status unknown")
                return null
            }
        }
        val statusInfo = DownloadStatusInfo()
        // For status 3 the mapped code goes into errorCode and the engine's raw code into
        // extraErrorCode. For example, raw 1006 is reported as 1001 "error_insufficient_space"
        // with extra code 1006.
        if (status == 3) {
            if (downloadInfo.failedException != null) {
                val errorData = toErrorData(downloadInfo.failedException)
                fillStatusDetail(
                    statusInfo,
                    status,
                    downloadInfo,
                    errorData.errorCode,
                    errorData.errorMsg,
                    downloadInfo.failedException.errorCode,
                    downloadInfo.failedException.errorMessage
                )
            }
        } else {
            fillStatus(statusInfo, status, downloadInfo)
        }
        return statusInfo
    }

    /**
     * 设置下载速度
     */
    fun setThrottleNetSpeed(context: Context?, id: Int, downloadSpeed: Long) {
        if (context == null) {
            Timber.e("DownloadHelper: setThrottleNetSpeed failed, context is null")
            return
        }
        Downloader.getInstance(context).setThrottleNetSpeed(id, downloadSpeed)
    }

    /**
     * Returns 0 on every path, so callers learn the outcome only through the listener or
     * queryDownload.
     */
    fun download(configInfo: DownloadConfig, listener: IDownloadListener?): Int {
        if (appContext == null) {
            appContext = configInfo.context.applicationContext
        }
        if (appContext == null) {
            Timber.e("DownloadHelper: download failed, context is null")
            return 0
        }
        // Resolves the path with the same helper getDownloadId uses, so both compute the same id
        // for the same key.
        val filePath = DownloadModuleUtils.resolveDownloadPath(appContext, configInfo.filePath)
        if (TextUtils.isEmpty(filePath)) {
            Timber.e("DownloadHelper: download failed, filePath is empty")
            reportMissingFilePath(configInfo, listener)
            return 0
        }
        val taskKey = if (!TextUtils.isEmpty(configInfo.taskKey)) configInfo.taskKey!! else configInfo.url
        val request = DownloadRequest(configInfo, listener)
        // Stored before the id is computed, replacing any earlier request under the same key, so
        // later pause/resume/delete calls find this config and listener.
        requests[taskKey] = request
        // The engine derives the id from key plus save path, so the same pair always yields the
        // same id; this is how URL-based calls locate the task.
        val downloadId = Downloader.getInstance(appContext).getDownloadId(taskKey, filePath)
        // Subscribing first moves an existing task onto the new listener. start then resumes it,
        // restarts it or builds a fresh task.
        subscribe(appContext, downloadId, listener)
        start(downloadId, configInfo, listener)
        return 0
    }

    /**
     * An id of 0 means getDownloadId could not find a context or a save path.
     */
    fun pauseDownload(url: String): Int {
        val id = getDownloadId(url)
        if (id == 0) {
            Timber.e("DownloadHelper: pauseDownload failed, id invalid")
            return 0
        }
        pause(appContext, id)
        return 0
    }

    fun resumeDownload(url: String): Int {
        // The request may be absent, e.g. a URL never passed to download in this process. start
        // then receives a null config, logs and returns.
        val request = requests[url]
        val id = getDownloadId(url)
        if (id == 0) {
            Timber.e("DownloadHelper: resumeDownload failed, id invalid")
            return 0
        }
        start(id, request?.configInfo, request?.callback)
        return 0
    }

    fun deleteDownload(url: String): Int {
        val id = getDownloadId(url)
        if (id == 0) {
            Timber.e("DownloadHelper: deleteDownload failed, id invalid")
            return 0
        }
        // The engine task and its file are removed before the map entry, because getDownloadId
        // needs the stored request to rebuild the id.
        deleteTask(appContext, id, true)
        requests.remove(url)
        return 0
    }

    fun queryDownload(url: String): DownloadData? {
        val id = getDownloadId(url)
        if (id == 0) {
            Timber.e("DownloadHelper: queryDownload failed, id invalid")
            return null
        }
        // Unlike queryDownloadInfo, this returns the engine record converted by
        // DownloadModuleUtils and applies no status translation here.
        val downloadInfo = Downloader.getInstance(appContext).getDownloadInfo(id)
        if (downloadInfo == null) {
            Timber.e("DownloadHelper: queryDownload failed, downloadInfo is null")
            return null
        }
        return DownloadModuleUtils.toDownloadData(downloadInfo)
    }

    fun setUrlThrottleNetSpeed(url: String, downloadSpeed: Long) {
        val id = getDownloadId(url)
        if (id == 0) {
            Timber.e("DownloadHelper: setThrottleNetSpeed failed, id invalid")
            return
        }
        setThrottleNetSpeed(appContext, id, downloadSpeed)
    }

    /**
     * Rebuilds the id that download computed. It must resolve the path from the stored request's
     * filePath, otherwise the engine would derive a different id. With no stored request, filePath
     * is null and the resolved default is used.
     */
    private fun getDownloadId(url: String): Int {
        val request = requests[url]
        if (appContext == null) {
            appContext = request?.configInfo?.context?.applicationContext
        }
        if (appContext == null) {
            Timber.e("DownloadHelper: getId failed, context is null")
            return 0
        }
        val filePath = request?.configInfo?.filePath
        val path = DownloadModuleUtils.resolveDownloadPath(appContext, filePath)
        if (TextUtils.isEmpty(path)) {
            Timber.e("DownloadHelper: getId failed, filePath is empty")
            // An empty path is also reported to the stored callback as code 1100, not just logged.
            reportMissingFilePath(request?.configInfo, request?.callback)
            return 0
        }
        return Downloader.getInstance(appContext).getDownloadId(url, path)
    }

    /**
     * Builds a failure (status 3, code 1100, "error_no_file_path") without any engine record.
     * currentUrl mirrors url because no connection was made. With a null callback nothing is
     * delivered.
     */
    private fun reportMissingFilePath(configInfo: DownloadConfig?, callback: IDownloadListener?) {
        val statusInfo = DownloadStatusInfo()
        statusInfo.status = 3
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        if (configInfo != null) {
            statusInfo.url = configInfo.url
            statusInfo.fileName = configInfo.fileName
            statusInfo.filePath = configInfo.filePath
            statusInfo.currentUrl = configInfo.url
        }
        callback?.onFailed(statusInfo)
    }

    /**
     * Used for non-error events; it overwrites the error fields with null and "" so a reused
     * status object does not keep an earlier error.
     */
    private fun fillStatus(
        statusInfo: DownloadStatusInfo, status: Int, downloadInfo: DownloadInfo?
    ) {
        fillStatusDetail(statusInfo, status, downloadInfo, null, "", null, "")
    }

    private fun fillStatusDetail(
        statusInfo: DownloadStatusInfo,
        status: Int,
        downloadInfo: DownloadInfo?,
        errorCode: Int?,
        errorMsg: String?,
        extraErrorCode: Int?,
        extraErrorMsg: String?
    ) {
        statusInfo.status = status
        if (downloadInfo != null) {
            statusInfo.url = downloadInfo.url
            statusInfo.currentUrl = downloadInfo.connectionUrl
            statusInfo.filePath = downloadInfo.savePath
            statusInfo.fileName = downloadInfo.name
            statusInfo.downloadedSize = downloadInfo.curBytes
            statusInfo.totalSize = downloadInfo.totalBytes
            // Progress is the byte ratio, e.g. 512 of 2048 bytes gives 0.25. With totalBytes 0 the
            // field keeps its previous value instead of dividing by zero.
            if (downloadInfo.totalBytes != 0L) {
                statusInfo.progress =
                    (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes * 1.0).toFloat()
            }
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    /**
     * Checks run in this order: explicit engine codes, then the HTTP status for
     * DownloadHttpException, then the network check, then 9999. An HTTP exception whose errorCode
     * is 1047 therefore yields 4403 before the HTTP branch. A null exception gives 9999
     * "error_unknown".
     */
    private fun toErrorData(exception: BaseException?): ErrorData {
        if (exception == null) {
            return ErrorData(9999, "error_unknown")
        }
        when (exception.errorCode) {
            // Judging by their labels, the mapped codes group as 1xxx local storage and paths,
            // 2xxx integrity and length checks, 3xxx network, 4xxx HTTP, and 9999 unknown.
            1001, 1028, 1029, 1035, 1037, 1063 -> return ErrorData(
                1999, "error_unknown_local_io"
            )

            1005 -> return ErrorData(
                1104, "error_temp_file_not_exist"
            )

            1006 -> return ErrorData(
                1001, "error_insufficient_space"
            )

            1050 -> return ErrorData(
                1000, "error_no_storage_permission"
            )

            1052 -> return ErrorData(
                1002, "error_get_available_space"
            )

            1031 -> return ErrorData(
                1101, "error_illegal_save_path"
            )

            1030 -> return ErrorData(
                1102, "error_save_path_create_failed"
            )

            1036 -> return ErrorData(
                1103, "error_temp_file_create_failed"
            )

            1038 -> return ErrorData(
                1105, "error_temp_file_to_target_file_failed"
            )

            1053 -> return ErrorData(
                1106, "error_target_dir_mkdir_failed"
            )

            1019 -> return ErrorData(
                3000, "error_no_access_network_permission"
            )

            1049 -> return ErrorData(
                3001, "error_network_not_available"
            )

            1013 -> return ErrorData(
                3002, "error_only_wifi"
            )

            1062 -> return ErrorData(3003, "error_url_invalid")
            1011 -> return ErrorData(
                3100, "error_https_data"
            )

            1022, 1041, 1042 -> return ErrorData(
                3299, "error_unknown_network_connection"
            )

            1023, 1048 -> return ErrorData(
                3200, "error_network_time_out"
            )

            1055 -> return ErrorData(
                3210, "error_unknown_host"
            )

            1061 -> return ErrorData(
                3220, "error_protocol"
            )

            1047 -> return ErrorData(
                4403, "error_http_403"
            )

            1026, 1043, 1045, 1046, 1066 -> return ErrorData(
                2999, "error_unknown_local_except_io"
            )

            1034 -> return ErrorData(
                2001, "error_md5_invalid"
            )

            1044 -> return ErrorData(
                2002, "error_total_bytes_zero"
            )

            1027 -> return ErrorData(
                2003, "error_cur_bytes_not_equals_total_bytes"
            )

            1070 -> return ErrorData(
                2000, "error_pre_check_file_length_failed"
            )

            else -> {}
        }
        // Only reached for unlisted engine codes: HTTP 401/404/500/416 get 4401/4404/4500/4416,
        // and any other status, e.g. 503, gets 4999.
        if (exception is DownloadHttpException) {
            return when (exception.httpStatusCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    ErrorData(4401, "error_http_401")
                }

                HttpURLConnection.HTTP_NOT_FOUND -> {
                    ErrorData(4404, "error_http_404")
                }

                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    ErrorData(4500, "error_http_500")
                }

                416 -> {
                    ErrorData(4416, "error_http_416")
                }

                else -> {
                    ErrorData(4999, "error_unknown_http")
                }
            }
        }
        // Used when the exception is neither listed nor an HTTP exception but the engine
        // classifies it as network-related.
        if (DownloadUtils.isNetworkError(exception)) {
            return ErrorData(3999, "error_unknown_network")
        }
        return ErrorData(9999, "error_unknown")
    }

    /**
     * One status object per listener instance is reused for every event, so the object handed to
     * the caller changes on later events and must be copied if kept. Events are forwarded only
     * when listener is non-null.
     */
    class DownloadListenerImpl(private var listener: IDownloadListener?) :
        AbsDownloadListener() {
        private val statusInfo = DownloadStatusInfo()

        override fun onStart(entity: DownloadInfo) {
            super.onStart(entity)
            fillStatus(statusInfo, 1, entity)
            listener?.onStart(statusInfo)
        }

        /**
         * Only status and byte fields are updated; url, path and name keep the values from the
         * last full fill, normally onStart.
         */
        override fun onProgress(entity: DownloadInfo) {
            super.onProgress(entity)
            statusInfo.status = 1
            statusInfo.currentUrl = entity.connectionUrl
            statusInfo.downloadedSize = entity.curBytes
            statusInfo.totalSize = entity.totalBytes
            if (entity.totalBytes != 0L) {
                statusInfo.progress = (entity.curBytes * 1.0 / entity.totalBytes * 1.0).toFloat()
            }
            listener?.onProgress(statusInfo)
        }

        override fun onPause(entity: DownloadInfo?) {
            super.onPause(entity)
            fillStatus(statusInfo, 4, entity)
            listener?.onPause(statusInfo)
        }

        override fun onCanceled(entity: DownloadInfo?) {
            super.onCanceled(entity)
            fillStatus(statusInfo, 5, entity)
            // Engine cancellation is reported to the caller as onDelete with status 5.
            listener?.onDelete(statusInfo)
        }

        override fun onSuccessed(entity: DownloadInfo) {
            super.onSuccessed(entity)
            Timber.tag("DownloadHelper").i(
                "DownloadListenerImpl onSucceed, url = ${entity.url}, curBytes = ${entity.curBytes}, " +
                    "totalBytes = ${entity.totalBytes}"
            )
            fillStatus(statusInfo, 2, entity)
            // Forced to 1.0 after the fill, so success reads as complete even when totalBytes is 0
            // and no ratio was computed.
            statusInfo.progress = 1.0f
            listener?.onSuccess(statusInfo)
            // 上报监控
            DownloadModuleUtils.reportDownloadStatus(0, entity.connectionUrl)
        }

        override fun onFailed(entity: DownloadInfo, e: BaseException) {
            Timber.tag("DownloadHelper").e(
                "DownloadListenerImpl onFailed, url = ${entity.url}, errorCode = ${e.errorCode}, " +
                    "errorMsg = ${e.errorMessage}, curBytes = ${entity.curBytes}, totalBytes = ${entity.totalBytes}"
            )
            // Logs and reports monitoring with the raw code before mapping it. The caller then
            // gets the mapped code in errorCode and the raw code in extraErrorCode.
            super.onFailed(entity, e)
            // 上报监控
            DownloadModuleUtils.reportDownloadStatus(
                1, entity.connectionUrl, e.errorCode, e.errorMessage
            )
            val errorData = toErrorData(e)
            fillStatusDetail(
                statusInfo, 3,
                entity, errorData.errorCode, errorData.errorMsg, e.errorCode, e.errorMessage
            )
            listener?.onFailed(statusInfo)
        }
    }
}
