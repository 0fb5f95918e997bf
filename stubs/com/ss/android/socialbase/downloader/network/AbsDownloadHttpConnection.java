/*
 * Stand-in for the downloader library: base of the http service's
 * connections; one that cannot throttle keeps the default, which does nothing.
 */
package com.ss.android.socialbase.downloader.network;

public abstract class AbsDownloadHttpConnection implements IDownloadHttpConnection {
    @Override
    public void setThrottleNetSpeedWhenRunning(long throttleNetSpeed) {
    }
}
