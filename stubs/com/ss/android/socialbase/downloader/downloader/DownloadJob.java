/*
 * Stand-in for the downloader library: the run of one task on the pool.
 * It writes to the task's temporary file, goes on from its length with a Range request, and renames it at the end.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadHttpException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadJob implements Runnable {
    final DownloadInfo info;
    private final Downloader downloader;
    private final DownloadTask task;
    private volatile long throttleNetSpeed;
    private volatile IDownloadHttpConnection connection;
    /** The status that pause or cancel asked for while the task was queued or running, else 0. */
    private int stopStatus;
    private boolean deleteFile;
    private long lastProgressTime;

    DownloadJob(Downloader downloader, DownloadTask task, DownloadInfo info) {
        this.downloader = downloader;
        this.task = task;
        this.info = info;
        this.throttleNetSpeed = task.throttleNetSpeed;
    }

    void submit() {
        synchronized (this) {
            stopStatus = 0;
            info.setStatus(3);
        }
        DownloadComponentManager.getMixDefaultThreadExecutor().execute(this);
    }

    /** Pauses (-2) or cancels (-4): a running task ends itself, any other ends here. */
    void stop(int status, boolean deleteFile) {
        synchronized (this) {
            this.deleteFile = deleteFile;
            if (info.isDownloadingStatus()) {
                stopStatus = status;
                if (!((ThreadPoolExecutor) DownloadComponentManager.getMixDefaultThreadExecutor()).remove(this)) {
                    IDownloadHttpConnection running = connection;
                    if (running != null) {
                        running.cancel();
                    }
                    return;
                }
            } else if (status == -2) {
                return;
            }
        }
        end(status, null);
    }

    void setThrottleNetSpeed(long speed) {
        throttleNetSpeed = speed;
        IDownloadHttpConnection running = connection;
        if (running != null) {
            running.setThrottleNetSpeedWhenRunning(speed);
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            if (stopStatus != 0) {
                end(stopStatus, null);
                return;
            }
            info.setStatus(4);
        }
        downloader.post(info.getId(), listener -> listener.onStart(info));
        try {
            if (task.onlyWifi && !DownloadUtils.isWifi(DownloadComponentManager.getAppContext())) {
                throw new BaseException(1013, "download only over wifi");
            }
            downloadFromUrls();
            end(-3, null);
        } catch (BaseException e) {
            end(-1, e);
        }
    }

    /** The url with retryCount retries, then each backup url in turn. */
    private void downloadFromUrls() throws BaseException {
        List<String> urls = new ArrayList<>();
        urls.add(task.url);
        if (task.backUpUrls != null) {
            urls.addAll(task.backUpUrls);
        }
        BaseException last = null;
        for (int i = 0; i < urls.size(); i++) {
            for (int attempt = 0; attempt <= (i == 0 ? task.retryCount : 0); attempt++) {
                try {
                    download(urls.get(i));
                    return;
                } catch (BaseException e) {
                    if (!(e instanceof DownloadHttpException) && !DownloadUtils.isNetworkError(e)) {
                        throw e;
                    }
                    last = e;
                }
                if (isStopped()) {
                    return;
                }
            }
        }
        throw last;
    }

    private void download(String url) throws BaseException {
        File dir = new File(task.savePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new BaseException(1030, "save path create failed: " + dir);
        }
        File temp = info.getTempFile();
        long offset = temp.length();
        List<HttpHeader> headers = new ArrayList<>();
        if (throttleNetSpeed > 0) {
            headers.add(new HttpHeader("extra_throttle_net_speed", String.valueOf(throttleNetSpeed)));
        }
        if (offset > 0) {
            headers.add(new HttpHeader("Range", "bytes=" + offset + "-"));
        }
        info.setConnectionUrl(url);
        // maxBytes 0: no limit on the answer's length
        IDownloadHttpConnection conn = DownloadComponentManager.getHttpService().downloadWithConnection(0, url, headers);
        if (conn == null) {
            throw new BaseException(1022, "no connection to " + url);
        }
        connection = conn;
        try {
            receive(conn, temp, offset);
        } finally {
            connection = null;
            conn.end();
        }
        if (isStopped()) {
            return;
        }
        if (info.getTotalBytes() > 0 && info.getCurBytes() != info.getTotalBytes()) {
            throw new BaseException(1027, "cur bytes " + info.getCurBytes() + " != total bytes " + info.getTotalBytes());
        }
        info.setTotalBytes(info.getCurBytes());
        try {
            if (task.md5 != null && !task.md5.equalsIgnoreCase(DownloadUtils.md5Hex(temp))) {
                temp.delete();
                throw new BaseException(1034, "md5 does not match " + task.md5);
            }
        } catch (IOException e) {
            throw new BaseException(1001, "md5 read failed: " + e.getMessage());
        }
        File target = info.getTargetFile();
        target.delete();
        if (!temp.renameTo(target)) {
            throw new BaseException(1038, "rename to " + target + " failed");
        }
    }

    private void receive(IDownloadHttpConnection conn, File temp, long offset) throws BaseException {
        int code;
        InputStream in;
        try {
            code = conn.getResponseCode();
            in = conn.getInputStream();
        } catch (IOException e) {
            throw DownloadUtils.toNetworkException(e);
        }
        if (code != 200 && code != 206) {
            throw new DownloadHttpException(code == 403 ? 1047 : 1004, code, "http status " + code);
        }
        if (code == 200) {
            offset = 0;
        }
        long length = parseLength(conn.getResponseHeaderField("Content-Length"));
        info.setTotalBytes(length < 0 ? 0 : offset + length);
        if (DownloadSetting.optInt(info.getId(), "force_check_file_length") == 1 && task.expectFileLength > 0
                && info.getTotalBytes() != task.expectFileLength) {
            throw new BaseException(1070, "length " + info.getTotalBytes() + " != expected " + task.expectFileLength);
        }
        info.setCurBytes(offset);
        try (OutputStream out = new FileOutputStream(temp, offset > 0)) {
            byte[] buffer = new byte[8192];
            while (!isStopped()) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    throw DownloadUtils.toNetworkException(e);
                }
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                info.setCurBytes(info.getCurBytes() + n);
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= task.minProgressTimeMsInterval) {
                    lastProgressTime = now;
                    downloader.post(info.getId(), listener -> listener.onProgress(info));
                }
            }
        } catch (IOException e) {
            throw new BaseException(1001, "write " + temp + " failed: " + e.getMessage());
        }
    }

    private static long parseLength(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private synchronized boolean isStopped() {
        return stopStatus != 0;
    }

    /** Sets the final status, unless pause or cancel asked for another, tells the listener and the monitor. */
    private synchronized void end(int status, BaseException e) {
        if (stopStatus != 0) {
            status = stopStatus;
        }
        if (status == -4) {
            info.getTempFile().delete();
            if (deleteFile) {
                info.getTargetFile().delete();
            }
        }
        info.setFailedException(status == -1 ? e : null);
        info.setStatus(status);
        sendMonitorEvent(status, e);
        int id = info.getId();
        switch (status) {
            case -3:
                downloader.post(id, listener -> listener.onSuccessed(info));
                break;
            case -2:
                downloader.post(id, listener -> listener.onPause(info));
                break;
            case -4:
                downloader.post(id, listener -> listener.onCanceled(info));
                break;
            default:
                downloader.post(id, listener -> listener.onFailed(info, e));
        }
    }

    private void sendMonitorEvent(int status, BaseException e) {
        IDownloadMonitorListener monitor = DownloadComponentManager.getMonitorListener();
        if (!task.needSDKMonitor || monitor == null || DownloadSetting.optInt(info.getId(), "monitor_download_io") == 0) {
            return;
        }
        try {
            JSONObject event = new JSONObject()
                    .put("monitor_scene", task.monitorScene)
                    .put("status", status)
                    .put("url", info.getConnectionUrl())
                    .put("cur_bytes", info.getCurBytes())
                    .put("total_bytes", info.getTotalBytes())
                    .put("error_code", e == null ? 0 : e.getErrorCode());
            monitor.monitorEvent("download_io", event);
        } catch (JSONException ignored) {
            // the values above are never NaN or infinite
        }
    }
}
