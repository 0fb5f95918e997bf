/*
 * Stand-in for the downloader library: what Downloader.init set up, the
 * global settings, and the thread pool that runs the tasks.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.depend.IDownloadSettings;
import com.ss.android.socialbase.downloader.network.IDownloadHttpService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadComponentManager {
    private static final ThreadPoolExecutor MIX_DEFAULT_EXECUTOR =
            new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
                @Override
                public void setCorePoolSize(int corePoolSize) {
                    // Android's pool takes a core size above the maximum, as DownloadService sets them; the JDK's throws
                    if (corePoolSize > getMaximumPoolSize()) {
                        setMaximumPoolSize(corePoolSize);
                    }
                    super.setCorePoolSize(corePoolSize);
                }
            };
    private static volatile DownloaderBuilder builder;
    private static volatile IDownloadSettings downloadSetting;

    static void init(DownloaderBuilder downloaderBuilder) {
        builder = downloaderBuilder;
    }

    static Context getAppContext() {
        return builder.context.getApplicationContext();
    }

    static IDownloadHttpService getHttpService() {
        return builder.httpService;
    }

    static IDownloadMonitorListener getMonitorListener() {
        return builder.monitorListener;
    }

    public static void setDownloadSetting(IDownloadSettings settings) {
        downloadSetting = settings;
    }

    public static IDownloadSettings getDownloadSetting() {
        return downloadSetting;
    }

    public static ExecutorService getMixDefaultThreadExecutor() {
        return MIX_DEFAULT_EXECUTOR;
    }
}
