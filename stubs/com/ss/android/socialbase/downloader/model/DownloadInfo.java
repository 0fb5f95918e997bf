/*
 * Stand-in for the downloader library: a task's state as its listeners see it.
 * Status: 3 waiting for a thread, 4 downloading, -3 finished, -1 failed, -2 paused, -4 cancelled.
 */
package com.ss.android.socialbase.downloader.model;

import java.io.File;
import com.ss.android.socialbase.downloader.exception.BaseException;

public class DownloadInfo {
    private final int id;
    private final String url;
    private final String name;
    private final String savePath;
    private volatile int status;
    private volatile long curBytes;
    private volatile long totalBytes;
    private volatile String connectionUrl;
    private volatile BaseException failedException;

    public DownloadInfo(int id, String url, String name, String savePath) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.savePath = savePath;
        this.connectionUrl = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getSavePath() {
        return savePath;
    }

    public File getTargetFile() {
        return new File(savePath, name);
    }

    public File getTempFile() {
        return new File(savePath, name + ".tmp");
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDownloadingStatus() {
        return status == 3 || status == 4;
    }

    public long getCurBytes() {
        return curBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public BaseException getFailedException() {
        return failedException;
    }

    public void setFailedException(BaseException failedException) {
        this.failedException = failedException;
    }
}
