/*
 * Stand-in for the downloader library: the task builder of Downloader.with.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import java.util.List;
import org.json.JSONObject;

public class DownloadTask {
    String url;
    String taskKey;
    List<String> backUpUrls;
    String name;
    String savePath;
    String md5;
    int minProgressTimeMsInterval;
    int retryCount;
    AbsDownloadListener mainThreadListener;
    String monitorScene;
    boolean needSDKMonitor;
    long expectFileLength;
    boolean onlyWifi;
    long throttleNetSpeed;
    JSONObject downloadSetting;

    public DownloadTask url(String url) {
        this.url = url;
        return this;
    }

    public DownloadTask taskKey(String taskKey) {
        this.taskKey = taskKey;
        return this;
    }

    public DownloadTask backUpUrls(List<String> backUpUrls) {
        this.backUpUrls = backUpUrls;
        return this;
    }

    public DownloadTask name(String name) {
        this.name = name;
        return this;
    }

    public DownloadTask savePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadTask md5(String md5) {
        this.md5 = md5;
        return this;
    }

    public DownloadTask minProgressTimeMsInterval(int interval) {
        this.minProgressTimeMsInterval = interval;
        return this;
    }

    public DownloadTask retryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public DownloadTask mainThreadListener(AbsDownloadListener listener) {
        this.mainThreadListener = listener;
        return this;
    }

    public DownloadTask monitorScene(String monitorScene) {
        this.monitorScene = monitorScene;
        return this;
    }

    public DownloadTask needSDKMonitor(boolean needSDKMonitor) {
        this.needSDKMonitor = needSDKMonitor;
        return this;
    }

    public DownloadTask expectFileLength(long expectFileLength) {
        this.expectFileLength = expectFileLength;
        return this;
    }

    public DownloadTask onlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
        return this;
    }

    public DownloadTask throttleNetSpeed(long throttleNetSpeed) {
        this.throttleNetSpeed = throttleNetSpeed;
        return this;
    }

    public DownloadTask downloadSetting(JSONObject downloadSetting) {
        this.downloadSetting = downloadSetting;
        return this;
    }

    /** Queues the task and gives its id. */
    public int download() {
        return Downloader.getInstance(null).download(this);
    }
}
