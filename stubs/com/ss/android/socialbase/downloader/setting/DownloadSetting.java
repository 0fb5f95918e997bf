/*
 * Stand-in for the downloader library: per-task settings, over the global
 * settings that the host set through DownloadComponentManager.setDownloadSetting.
 */
package com.ss.android.socialbase.downloader.setting;

import com.ss.android.socialbase.downloader.depend.IDownloadSettings;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class DownloadSetting {
    private static final Map<Integer, JSONObject> TASK_SETTINGS = new ConcurrentHashMap<>();

    public static void addTaskDownloadSetting(int id, JSONObject setting) {
        if (setting != null) {
            TASK_SETTINGS.put(id, setting);
        }
    }

    /** The task's value for key, else the global one, else 0. */
    public static int optInt(int id, String key) {
        JSONObject task = TASK_SETTINGS.get(id);
        if (task != null && task.has(key)) {
            return task.optInt(key);
        }
        IDownloadSettings global = DownloadComponentManager.getDownloadSetting();
        return global == null ? 0 : global.get().optInt(key);
    }
}
