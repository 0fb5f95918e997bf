/*
 * Adapts a downloader task id and its DownloadConfig to IDownloadTask. Each operation is forwarded
 * to DownloadHelper, except unsubscribe, which goes straight to the Downloader singleton. The
 * wrapper remembers the last listener given to subscribe so a later start passes it on. After
 * unSubscribe clears it, start runs with a null listener.
 */
package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.downloader.Downloader

class DownloadTaskWrapper(
    downloadConfig: DownloadConfig,
    private val taskId: Int
) :
    IDownloadTask {

    /**
     * Mutable, and every call reads config.context at call time, so replacing config changes the
     * context later operations use.
     */
    var config = downloadConfig
    private var listener: IDownloadListener? = null


    override fun start() {
        DownloadHelper.start(taskId, config, listener)
    }

    override fun pause() {
        DownloadHelper.pause(config.context, taskId)
    }

    override fun delete(deleteFile: Boolean) {
        DownloadHelper.deleteTask(config.context, taskId, deleteFile)
    }

    override fun queryDownloadInfo(): DownloadStatusInfo? {
        return DownloadHelper.queryDownloadInfo(config.context, taskId)
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        DownloadHelper.setThrottleNetSpeed(config.context, taskId, throttleNetSpeed)
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        DownloadHelper.subscribe(config.context, taskId, downloadListener)
        // Stored after registration so that start can hand the same listener to
        // DownloadHelper.start.
        listener = downloadListener
    }

    override fun unSubscribe() {
        Downloader.getInstance(config.context).removeTaskMainListener(taskId)
        listener = null
    }
}
