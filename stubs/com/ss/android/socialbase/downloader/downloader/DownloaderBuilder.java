/*
 * Stand-in for the downloader library: what Downloader.init is given.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.network.IDownloadHttpService;

public class DownloaderBuilder {
    final Context context;
    IDownloadMonitorListener monitorListener;
    IDownloadHttpService httpService;

    public DownloaderBuilder(Context context) {
        this.context = context;
    }

    public DownloaderBuilder downloadMonitorListener(IDownloadMonitorListener listener) {
        this.monitorListener = listener;
        return this;
    }

    public DownloaderBuilder httpService(IDownloadHttpService service) {
        this.httpService = service;
        return this;
    }
}
