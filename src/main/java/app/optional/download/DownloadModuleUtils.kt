/*
 * Helpers for the download module, with no shared state. They resolve a save directory under the
 * app's external files folder and look up task ids through the Downloader singleton. They also
 * convert a downloader DownloadInfo into the module's DownloadData with its own status codes, and
 * send status events to MonitorManager. resolveDownloadPath is the only method that calls another,
 * using getDownloadDir as its fallback.
 */
package app.optional.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo
import org.json.JSONObject
import timber.log.Timber

object DownloadModuleUtils {

    fun getDownloadDir(context: Context?): String? {
        // Gives null when there is no context or when the external files directory is unavailable.
        val downloadDir = context?.getExternalFilesDir("download") ?: return null
        if (!downloadDir.exists()) {
            try {
                downloadDir.mkdir()
            } catch (e: Exception) {
                Timber.tag("Download_Module").e(e)
            }
        }
        return downloadDir.absolutePath
    }

    /**
     * Order of precedence: a null context gives "", a non-empty path is returned as given, then
     * the download directory is tried, and "" is returned if that also fails, so callers never get
     * null.
     */
    fun resolveDownloadPath(context: Context?, path: String?): String {
        if (context == null) return ""
        if (path != null && path.isNotEmpty()) return path
        val downloadDir = getDownloadDir(context)
        if (downloadDir != null && downloadDir.isNotEmpty()) return downloadDir
        return ""
    }

    fun getDownloadId(ctx: Context, url: String, filePath: String): Int {
        return Downloader.getInstance(ctx).getDownloadId(url, filePath)
    }

    fun toDownloadData(info: DownloadInfo): DownloadData {
        var status: Int = info.getStatus()
        val savePath: String = info.getSavePath()
        val key: String = info.getName()
        val currentSize: Long = info.getCurBytes()
        val totalSize: Long = info.getTotalBytes()

        // Maps downloader status codes onto the module's codes. For example, -3 becomes 2 and 3
        // becomes 0, while 7 maps to itself. Codes not listed, such as 1 or 2, pass through
        // unchanged.
        status = when (status) {
            -4 -> 5
            -3 -> 2
            -2 -> 4
            -1 -> 3
            3 -> 0
            4 -> 1
            5 -> 6
            7 -> 7
            else -> status
        }

        return DownloadData(
            savePath = savePath,
            status = status,
            key = key,
            currentSize = currentSize,
            totalSize = totalSize
        )
    }

    fun reportDownloadStatus(
        status: Int,
        url: String,
        errorCode: Int? = null,
        errorMsg: String? = null
    ) {
        val logType = "gsdk_download_status_all"
        val category: JSONObject = JSONObject().put("status", status)
        val extra: JSONObject = JSONObject()
        extra.put("url", url)
        extra.put("sdk_open_id", GameSdkConfig.getUniqueId())
        // Error code and message are attached only when status is 1, so other statuses report just
        // the url and sdk_open_id.
        if (status == 1) {
            extra.put("error_code", errorCode)
            extra.put("error_msg", errorMsg)
        }
        val rawData: JSONObject = JSONObject().put("extra", extra)
        MonitorManager.INSTANCE.monitorEvent(logType, category, null, rawData)
    }
}
