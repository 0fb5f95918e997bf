/*
 * Stand-in for the downloader library: receives the monitor event that
 * the downloader sends when a task that asked for SDK monitoring ends.
 */
package com.ss.android.socialbase.downloader.depend;

import org.json.JSONObject;

public interface IDownloadMonitorListener {
    void monitorEvent(String eventName, JSONObject event);
}
