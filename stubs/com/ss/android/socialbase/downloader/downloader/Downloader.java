/*
 * Stand-in for the downloader library, which is not published: written from
 * this module's callers. Tasks run on DownloadComponentManager's pool and fetch through the http service that
 * Downloader.init was given; each task's main-thread listener is called on the main looper.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Downloader {
    private static final Downloader INSTANCE = new Downloader();

    private final Map<Integer, DownloadJob> jobs = new ConcurrentHashMap<>();
    private final Map<Integer, AbsDownloadListener> mainThreadListeners = new ConcurrentHashMap<>();

    public static void init(DownloaderBuilder builder) {
        DownloadComponentManager.init(builder);
    }

    public static Downloader getInstance(Context context) {
        return INSTANCE;
    }

    public static DownloadTask with(Context context) {
        return new DownloadTask();
    }

    /** The same non-zero id for the same key and folder. */
    public int getDownloadId(String key, String savePath) {
        if (key == null || savePath == null) {
            return 0;
        }
        int id = (new File(savePath).getAbsolutePath() + File.separator + key).hashCode();
        return id == 0 ? 1 : id;
    }

    public DownloadInfo getDownloadInfo(int id) {
        DownloadJob job = jobs.get(id);
        return job == null ? null : job.info;
    }

    public void setMainThreadListener(int id, AbsDownloadListener listener) {
        mainThreadListeners.put(id, listener);
    }

    public void removeTaskMainListener(int id) {
        mainThreadListeners.remove(id);
    }

    public boolean isDownloadSuccessAndFileNotExist(DownloadInfo info) {
        return info.getStatus() == -3 && !info.getTargetFile().exists();
    }

    public boolean canResume(int id) {
        DownloadInfo info = getDownloadInfo(id);
        return info != null && (info.getStatus() == -1 || info.getStatus() == -2 || info.getStatus() == -4);
    }

    public void resume(int id) {
        DownloadJob job = jobs.get(id);
        if (job != null && job.info.getStatus() == -2) {
            job.submit();
        }
    }

    /** Starts a failed or cancelled task over. */
    public void restart(int id) {
        DownloadJob job = jobs.get(id);
        if (job != null && (job.info.getStatus() == -1 || job.info.getStatus() == -4)) {
            job.info.getTempFile().delete();
            job.submit();
        }
    }

    public void pause(int id) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.stop(-2, false);
        }
    }

    public void cancel(int id, boolean deleteFile) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.stop(-4, deleteFile);
        }
    }

    public void setThrottleNetSpeed(int id, long throttleNetSpeed) {
        DownloadJob job = jobs.get(id);
        if (job != null) {
            job.setThrottleNetSpeed(throttleNetSpeed);
        }
    }

    public void forceDownloadIngoreRecommendSize(int id) {
        // This downloader has no recommended-size limit to hold a task back, so there is nothing to lift.
    }

    int download(DownloadTask task) {
        String key = task.taskKey != null ? task.taskKey : task.url;
        int id = getDownloadId(key, task.savePath);
        if (task.mainThreadListener != null) {
            mainThreadListeners.put(id, task.mainThreadListener);
        }
        DownloadJob old = jobs.get(id);
        if (old != null && old.info.isDownloadingStatus()) {
            return id;
        }
        if (old != null && old.info.getStatus() == -3 && old.info.getTargetFile().exists()) {
            post(id, listener -> listener.onSuccessed(old.info));
            return id;
        }
        DownloadSetting.addTaskDownloadSetting(id, task.downloadSetting);
        DownloadJob job = new DownloadJob(this, task, new DownloadInfo(id, task.url, task.name, task.savePath));
        jobs.put(id, job);
        job.submit();
        return id;
    }

    void post(int id, Consumer<AbsDownloadListener> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AbsDownloadListener listener = mainThreadListeners.get(id);
            if (listener != null) {
                callback.accept(listener);
            }
        });
    }
}
