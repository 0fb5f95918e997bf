/*
 * Stand-in for the downloader library: the global download settings
 * that the host hands to DownloadComponentManager.setDownloadSetting.
 */
package com.ss.android.socialbase.downloader.depend;

import org.json.JSONObject;

public interface IDownloadSettings {
    JSONObject get();
}
