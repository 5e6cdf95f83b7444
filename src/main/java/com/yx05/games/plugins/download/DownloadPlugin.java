/*
 * Lets the front end run file downloads through a bound DownloadService and keeps one JSON record
 * per URL, keyed by the URL, in the private SharedPreferences file DownloadPrefs. start must be
 * called first: it opens those preferences and marks records left RUNNING or PENDING as PAUSED.
 * downloadFile, resumeDownload and retryDownload start and bind the service, then poll until the
 * connection callback marks it bound, while pauseDownload and cancelDownload reject unless it is
 * already bound. Service callbacks are forwarded as progress, downloadCompleted and downloadFailed
 * events and also rewrite the stored record, so getAllTasks can report task state back.
 */
package com.yx05.games.plugins.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Download")
public class DownloadPlugin extends Plugin {

    private static final String TAG = "DownloadPlugin";
    private static final String PREFS_NAME = "DownloadPrefs";

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; the methods use it only
     * after checking serviceBound.
     */
    private DownloadService downloadService;
    /**
     * Written by the connection callbacks and polled in sleep loops by the download methods;
     * volatile so a polling loop sees a change made on the callback's thread.
     */
    private volatile boolean serviceBound = false;
    /**
     * Null until start runs; every method that reads or writes task records, the service callbacks
     * included, depends on it.
     */
    private SharedPreferences prefs;

    /**
     * bindService reports the binding here asynchronously; the service callback is installed again
     * on each connect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;

            // 设置回调
            downloadService.setCallback(new DownloadService.DownloadCallback() {
                @Override
                public void onProgress(String url, long receivedBytes, long totalBytes) {
                    JSObject ret = new JSObject();
                    ret.put("bytes", receivedBytes);
                    ret.put("contentLength", totalBytes);
                    ret.put("url", url);
                    notifyListeners("progress", ret);
                    // The record stores totalBytes as both totalBytes and contentLength, and the
                    // short saveTaskState keeps the filePath, path and directory already stored
                    // for this URL.
                    saveTaskState(url, "RUNNING", receivedBytes, totalBytes, totalBytes);
                }

                @Override
                public void onComplete(String url, String path) {
                    JSObject ret = new JSObject();
                    ret.put("url", url);
                    ret.put("path", path);
                    notifyListeners("downloadCompleted", ret);
                    // Completion and failure keep only the new state and the stored location
                    // fields; byte counts are written as 0.
                    saveTaskState(url, "DONE", 0, 0, 0);
                }

                @Override
                public void onError(String url, String error) {
                    JSObject ret = new JSObject();
                    ret.put("url", url);
                    ret.put("message", error);
                    notifyListeners("downloadFailed", ret);
                    saveTaskState(url, "ERROR", 0, 0, 0);
                }
            });

            Log.d(TAG, "Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes pause and cancel reject and makes the next download, resume
            // or retry bind again.
            serviceBound = false;
            downloadService = null;
            Log.d(TAG, "Service disconnected");
        }
    };

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Unbinds only when bound, since unbindService on a connection that is not registered
        // throws IllegalArgumentException.
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * 暂停所有进行中的下载任务
     */
    private void pauseAllRunningTasks() {
        // Each value is cast to String and parsed as JSON; a value that fails either step is
        // logged and left unchanged.
        Map<String, ?> allTasks = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        
        for (Map.Entry<String, ?> entry : allTasks.entrySet()) {
            try {
                String jsonStr = (String) entry.getValue();
                JSONObject taskObj = new JSONObject(jsonStr);
                String state = taskObj.optString("state", "");
                
                // 如果任务是 RUNNING 或 PENDING 状态，改为 PAUSED
                if ("RUNNING".equals(state) || "PENDING".equals(state)) {
                    taskObj.put("state", "PAUSED");
                    editor.putString(entry.getKey(), taskObj.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing task: " + entry.getKey(), e);
            }
        }
        
        // All state changes go into one editor and are written together by a single asynchronous
        // apply.
        editor.apply();
    }
    
    @PluginMethod
    public void start(PluginCall call) {
        // After this, getAllTasks reports earlier RUNNING or PENDING records as PAUSED, and
        // resumeDownload can restart them from their stored filePath.
        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 将所有 RUNNING / PENDING 状态的任务改为 PAUSED
        pauseAllRunningTasks();
        call.resolve();
    }

    @PluginMethod
    public void getAllTasks(PluginCall call) {
        // Builds one object keyed by URL whose values are the parsed records; values that are not
        // valid JSON strings are logged and omitted.
        Map<String, ?> allTasks = prefs.getAll();
        JSObject result = new JSObject();
        
        for (Map.Entry<String, ?> entry : allTasks.entrySet()) {
            try {
                String jsonStr = (String) entry.getValue();
                JSONObject taskObj = new JSONObject(jsonStr);
                JSObject taskJs = JSObject.fromJSONObject(taskObj);
                result.put(entry.getKey(), taskJs);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing task: " + entry.getKey(), e);
            }
        }
        
        call.resolve(result);
    }

    @PluginMethod
    public void downloadFile(PluginCall call) {
        String url = call.getString("url");
        String path = call.getString("path");
        String directory = call.getString("directory");

        // directory is optional: "External" selects the app's external files directory, and
        // anything else, null included, selects the internal files directory.
        if (url == null || path == null) {
            call.reject("URL and path are required");
            return;
        }

        try {
            // 启动前台服务（如果还没启动）
            startForegroundServiceIfNeeded();

            // 等待服务绑定
            if (!serviceBound) {
                // 等待服务绑定完成（最多等待 5 秒）
                int attempts = 0;
                // Sleeps 100 ms per try; an interrupt stops the wait at once, and the call is
                // rejected if the connection has still not arrived.
                while (!serviceBound && attempts < 50) {
                    try {
                        Thread.sleep(100);
                        attempts++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (!serviceBound) {
                    call.reject("Service not ready");
                    return;
                }
            }

            // 获取目录
            File dir = getDownloadDirectory(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 目标文件
            File file = resolveInDirectory(dir, path);

            // 保存任务状态（PENDING）
            saveTaskState(url, "PENDING", 0, 0, 0, file.getAbsolutePath(), path, directory);

            // 通过服务下载
            downloadService.startDownload(url, file.getAbsolutePath());

            // The PENDING record above is written with filePath, path and directory before
            // startDownload, so the callbacks' short saves can carry them forward; the call
            // resolves with the target path once startDownload returns, and completion or failure
            // comes later as events.
            JSObject result = new JSObject();
            result.put("path", file.getAbsolutePath());
            call.resolve(result);

        } catch (Exception e) {
            // A path escaping the directory makes resolveInDirectory throw, which lands here as a
            // rejection.
            Log.e(TAG, "Download failed", e);
            call.reject("Download failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void pauseDownload(PluginCall call) {
        if (!serviceBound) {
            call.reject("Service not ready");
            return;
        }

        String url = call.getString("url");
        if (url == null) {
            call.reject("URL is required");
            return;
        }

        // The record is set to PAUSED with byte counts reset to 0, keeping its stored location
        // fields.
        downloadService.pauseDownload(url);
        saveTaskState(url, "PAUSED", 0, 0, 0);
        call.resolve();
    }

    @PluginMethod
    public void resumeDownload(PluginCall call) {
        String url = call.getString("url");

        if (url == null) {
            call.reject("URL is required");
            return;
        }

        try {
            // 启动前台服务（如果还没启动）
            startForegroundServiceIfNeeded();

            // 等待服务绑定
            if (!serviceBound) {
                // Same bounded wait as downloadFile: up to 50 sleeps of 100 ms.
                int attempts = 0;
                while (!serviceBound && attempts < 50) {
                    try {
                        Thread.sleep(100);
                        attempts++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (!serviceBound) {
                    call.reject("Service not ready");
                    return;
                }
            }

            // 检查任务是否存在
            boolean taskExists = downloadService.hasTask(url);
            Log.d(TAG, "Resume download - taskExists: " + taskExists);
            
            if (!taskExists) {
                // 任务不存在，需要重新开始下载
                Log.d(TAG, "Task not found in service, need restore");
            } else {
                // 任务存在，尝试恢复
                Log.d(TAG, "Task exists, trying to resume");
                // Resume is tried first; only if the task is missing, or present but not running
                // after a 100 ms wait, does the code below restart it from the stored filePath.
                downloadService.resumeDownload(url);
                
                // 等待一小段时间让服务启动恢复
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}

                // A task that already ended during the wait has saved DONE or ERROR through the
                // callback; restarting it would download the file again.
                if (!downloadService.hasTask(url)) {
                    call.resolve();
                    return;
                }
                
                // 再次检查是否真的在运行
                boolean isRunning = downloadService.isTaskRunning(url);
                Log.d(TAG, "After resume - isRunning: " + isRunning);
                
                if (isRunning) {
                    // 确实在运行了，更新状态
                    saveTaskState(url, "RUNNING", 0, 0, 0);
                    call.resolve();
                    return;
                } else {
                    // 任务存在但没恢复成功，需要重新开始
                    Log.d(TAG, "Task exists but not running after resume, need restore");
                }
            }
            
            // 任务不存在或恢复失败，从 SharedPreferences 恢复并重新开始下载
            try {
                // The fallback needs the record written by downloadFile or retryDownload; without
                // it or its filePath the call is rejected and the front end has to start over with
                // downloadFile.
                String taskState = prefs.getString(url, null);
                if (taskState == null) {
                    Log.e(TAG, "Cannot restore task, no filePath in state");
                    call.reject("Task not found, please retry download");
                    return;
                }
                
                JSONObject taskObj = new JSONObject(taskState);
                String filePath = taskObj.optString("filePath", null);
                if (filePath == null || filePath.isEmpty()) {
                    Log.e(TAG, "Cannot restore task, no filePath in state");
                    call.reject("Task not found, please retry download");
                    return;
                }
                
                Log.d(TAG, "Restoring download task: " + url + " -> " + filePath);
                File file = new File(filePath);
                File parentDir = file.getParentFile();
                
                // 确保目录存在
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                
                // 重新开始下载
                downloadService.startDownload(url, filePath);
                
                // 更新任务状态
                saveTaskState(url, "RUNNING", 0, 0, 0);
                
                // The restart writes to the same filePath, and the record is set to RUNNING right
                // away, before any progress callback arrives.
                call.resolve();
                
            } catch (Exception e) {
                Log.e(TAG, "Failed to restore task", e);
                call.reject("Failed to restore task: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.e(TAG, "Resume download failed", e);
            call.reject("Resume download failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        if (!serviceBound) {
            call.reject("Service not ready");
            return;
        }

        String url = call.getString("url");
        if (url == null) {
            call.reject("URL is required");
            return;
        }

        // Cancelling deletes the stored record outright, so getAllTasks no longer lists the URL;
        // the file itself is not touched here.
        downloadService.cancelDownload(url);
        removeTaskState(url);
        call.resolve();
    }

    @PluginMethod
    public void retryDownload(PluginCall call) {
        String url = call.getString("url");
        String path = call.getString("path");
        String directory = call.getString("directory");

        if (url == null || path == null) {
            call.reject("URL and path are required");
            return;
        }

        try {
            // 启动前台服务（如果还没启动）
            startForegroundServiceIfNeeded();

            // 等待服务绑定
            if (!serviceBound) {
                int attempts = 0;
                while (!serviceBound && attempts < 50) {
                    try {
                        Thread.sleep(100);
                        attempts++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (!serviceBound) {
                    call.reject("Service not ready");
                    return;
                }
            }

            // 取消任务
            downloadService.cancelDownload(url);

            // 删除文件
            File dir = getDownloadDirectory(directory);
            // Unlike resumeDownload, retry cancels the service task and deletes the existing
            // target file, so nothing from the earlier attempt remains at the target path when the
            // new download begins.
            File file = resolveInDirectory(dir, path);
            if (file.exists()) {
                file.delete();
            }

            // 重新创建目录
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A fresh PENDING record replaces the old one, resetting byte counts and storing the
            // location fields again.
            saveTaskState(url, "PENDING", 0, 0, 0, file.getAbsolutePath(), path, directory);

            // 重新下载
            downloadService.startDownload(url, file.getAbsolutePath());

            JSObject result = new JSObject();
            result.put("path", file.getAbsolutePath());
            call.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Retry download failed", e);
            call.reject("Retry download failed: " + e.getMessage());
        }
    }

    /**
     * Resolves path under dir and rejects anything whose canonical form falls outside it. Example:
     * dir /data/files with path "a/b.apk" gives /data/files/a/b.apk, which is accepted; "../x.apk"
     * canonicalises to /data/x.apk and "." to /data/files itself, and both fail the prefix check
     * and throw IllegalArgumentException. The separator is appended so that a sibling such as
     * /data/files2 is not taken for a child.
     */
    private File resolveInDirectory(File dir, String path) throws IOException {
        File file = new File(dir, path);
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return file;
    }

    /**
     * Only the exact string "External" picks external storage; the match is case-sensitive.
     */
    private File getDownloadDirectory(String directory) {
        if ("External".equals(directory)) {
            return getContext().getExternalFilesDir(null);
        } else {
            return getContext().getFilesDir();
        }
    }

    /**
     * Rewrites the record for url while keeping its stored filePath, path and directory; if there
     * is no record or it fails to parse, those fields are dropped and the new record has none.
     */
    private void saveTaskState(String url, String state, long downloadedBytes, long totalBytes, long contentLength) {
        // 保留原有的 filePath、path 和 directory 信息
        String filePath = null;
        String path = null;
        String directory = null;
        try {
            String existingState = prefs.getString(url, null);
            if (existingState != null) {
                JSONObject existing = new JSONObject(existingState);
                filePath = existing.optString("filePath", null);
                path = existing.optString("path", null);
                directory = existing.optString("directory", null);
            }
        } catch (Exception ignored) {}
        
        saveTaskState(url, state, downloadedBytes, totalBytes, contentLength, filePath, path, directory);
    }
    
    /**
     * Each save replaces the whole record with a fresh timestamp in epoch milliseconds; null
     * location fields are left out rather than stored as null, and the write is an asynchronous
     * apply.
     */
    private void saveTaskState(String url, String state, long downloadedBytes, long totalBytes, long contentLength, String filePath, String path, String directory) {
        try {
            JSONObject taskState = new JSONObject();
            taskState.put("url", url);
            taskState.put("state", state);
            taskState.put("downloadedBytes", downloadedBytes);
            taskState.put("totalBytes", totalBytes);
            taskState.put("contentLength", contentLength);
            taskState.put("timestamp", System.currentTimeMillis());
            if (filePath != null) {
                taskState.put("filePath", filePath);
            }
            if (path != null) {
                taskState.put("path", path);
            }
            if (directory != null) {
                taskState.put("directory", directory);
            }

            prefs.edit().putString(url, taskState.toString()).apply();
            Log.d(TAG, "Saved task state: " + url + " - " + state);
        } catch (JSONException e) {
            Log.e(TAG, "Error saving task state", e);
        }
    }

    private void removeTaskState(String url) {
        prefs.edit().remove(url).apply();
        Log.d(TAG, "Removed task state: " + url);
    }

    /**
     * startForegroundService is issued on every call, while bindService is issued only while
     * unbound; binding completes asynchronously through serviceConnection, which is why callers
     * poll serviceBound.
     */
    private void startForegroundServiceIfNeeded() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        getContext().startForegroundService(intent);
        if (!serviceBound) {
            getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
