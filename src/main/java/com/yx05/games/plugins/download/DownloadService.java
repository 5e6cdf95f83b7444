/*
 * Runs file downloads inside a bound Android service, one task per URL, each on a pool thread. A
 * task resumes from the bytes already on disk with an HTTP Range header. Clients bind through
 * LocalBinder, set one DownloadCallback, then call startDownload, pauseDownload, resumeDownload or
 * cancelDownload. Each change recounts running tasks, keeping the service in the foreground while
 * any run and stopping it once no task is left. A task leaves the map when it completes, fails or
 * is cancelled, while a paused task stays so it can be resumed. Progress, completion and errors
 * reach the callback on pool threads.
 */
package com.yx05.games.plugins.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 后台下载服务
 * 支持断点续传、后台下载、下载进度通知
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * One notification ID is shared by all tasks, so a single foreground notification summarises
     * how many are running.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "download_service_channel";

    /**
     * Returns this very instance, so clients in the same process call its public methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private ExecutorService executorService;
    private OkHttpClient client;

    // 下载任务映射
    // Pool threads remove ended tasks while the plugin's thread adds, reads and walks them.
    private Map<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();

    // 下载回调
    private DownloadCallback callback;

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Called on pool threads, not the main thread; onProgress is throttled to about every 100 ms,
     * plus one final call with downloaded equal to total just before onComplete.
     */
    public interface DownloadCallback {
        void onProgress(String url, long downloaded, long total);
        void onComplete(String url, String path);
        void onError(String url, String error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A cached pool gives each run its own thread, so concurrent downloads are not capped.
        executorService = Executors.newCachedThreadPool();
        client = new OkHttpClient.Builder().build();

        // 创建通知渠道（Android 8.0+）
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is started here; downloads begin only through calls on the bound service.
        Log.d(TAG, "Service started");
        // START_STICKY: 服务被杀死后会自动重启
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service destroyed");

        // 取消所有下载任务
        for (DownloadTask task : downloadTasks.values()) {
            // cancel also deletes each partial file, so destroying the service discards paused
            // downloads as well.
            task.cancel();
        }
        downloadTasks.clear();

        // 关闭线程池
        if (executorService != null) {
            // shutdown does not interrupt running threads; the cancelled flag and the cancelled
            // call are what end a live download.
            executorService.shutdown();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "下载服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("后台下载服务");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification(String text, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        // The progress bar and its text are added only for a positive percentage; zero yields a
        // title-only notification.
        if (progress > 0) {
            builder.setContentText("下载中 " + progress + "%")
                   .setProgress(100, progress, false);
        }

        return builder.build();
    }

    /**
     * 设置下载回调
     */
    public void setCallback(DownloadCallback callback) {
        // A single callback serves every task, and a later call replaces it for all of them.
        this.callback = callback;
    }

    /**
     * 开始下载
     */
    public void startDownload(String url, String filePath) {
        Log.d(TAG, "Starting download: " + url);
        Log.d(TAG, "File path: " + filePath);

        // A second start for the same URL is ignored even when that task is paused; resumeDownload
        // is the way to continue it.
        if (downloadTasks.containsKey(url)) {
            Log.w(TAG, "Download already in progress: " + url);
            return;
        }

        File file = new File(filePath);

        Log.d(TAG, "File exists: " + file.exists() + ", size: " + (file.exists() ? file.length() : 0L));

        // The constructor takes the existing file's length as the resume offset.
        DownloadTask task = new DownloadTask(url, file);
        downloadTasks.put(url, task);
        task.start();

        Log.d(TAG, "Download task started, total tasks: " + downloadTasks.size());

        // 显示前台通知
        updateNotification();
    }

    /**
     * 暂停下载
     */
    public void pauseDownload(String url) {
        // A paused task stays in the map, so updateNotification may drop the foreground state but
        // will not stop the service.
        DownloadTask task = downloadTasks.get(url);
        if (task != null) {
            task.pause();
        }
        updateNotification();
    }

    /**
     * 检查任务是否存在
     */
    public boolean hasTask(String url) {
        // Also true for paused tasks, which remain in the map until cancelled.
        return downloadTasks.containsKey(url);
    }

    /**
     * 检查任务是否正在运行
     */
    public boolean isTaskRunning(String url) {
        DownloadTask task = downloadTasks.get(url);
        return task != null && task.isRunning();
    }

    /**
     * 继续下载
     */
    public void resumeDownload(String url) {
        DownloadTask task = downloadTasks.get(url);
        Log.d(TAG, "Resume download - task: " + (task != null) + ", paused: " + (task != null ? task.isPaused() : "N/A"));

        // Only a paused task is restarted; calling this on a running task just logs a warning.
        if (task != null && task.isPaused()) {
            Log.d(TAG, "Resuming paused task: " + url);
            task.resume();
            updateNotification();
        } else if (task == null) {
            Log.w(TAG, "Cannot resume - task not found: " + url);
        } else {
            Log.w(TAG, "Cannot resume - task not paused: " + url);
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload(String url) {
        // Removing first is what takes a cancelled task out of the map, since a cancelled run
        // never calls onTaskComplete.
        DownloadTask task = downloadTasks.remove(url);
        if (task != null) {
            task.cancel();
        }
        updateNotification();
    }

    /**
     * 更新通知
     */
    private void updateNotification() {
        // Counts tasks that are neither paused nor cancelled.
        int activeTasks = 0;
        for (DownloadTask task : downloadTasks.values()) {
            if (task.isRunning()) {
                activeTasks++;
            }
        }

        if (activeTasks > 0) {
            Notification notification = createNotification(
                "正在下载 " + activeTasks + " 个文件",
                0
            );
            // Calling startForeground again with the same ID replaces the shown notification,
            // updating the count.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
            if (downloadTasks.isEmpty()) {
                // The service stops itself only when no task is left, paused ones included.
                stopSelf();
            }
        }
    }

    /**
     * 下载任务
     */
    class DownloadTask {
        private String url;
        private File file;
        private volatile boolean paused = false;
        private volatile boolean cancelled = false;
        private long downloadedBytes = 0;
        private long totalBytes = 0;
        /**
         * Volatile fields are written on the caller's thread and read on the pool thread.
         */
        private volatile Call call;
        // The number of runs started; a run that a later start replaced stops as a paused one does.
        private volatile int runs = 0;

        public DownloadTask(String url, File file) {
            this.url = url;
            this.file = file;

            // 检查是否有已下载的部分
            if (file.exists()) {
                // For example, 4096 bytes already on disk make the first request ask for
                // "bytes=4096-".
                downloadedBytes = file.length();
            }
        }

        public void start() {
            // Each start, including every resume, runs download() on a pool thread. Runs take turns
            // on the task, so a resume goes on only once the run it replaces has stopped. Failures
            // are reported through onError and the task is removed.
            int run = ++runs;
            executorService.execute(() -> {
                try {
                    download(run);
                } catch (Exception e) {
                    Log.e(TAG, "Download error", e);
                    if (callback != null) {
                        callback.onError(url, e.getMessage());
                    }
                    // Removing the failed task lets a later startDownload with the same URL create
                    // a fresh task, which resumes from whatever the file holds.
                    onTaskComplete(url);
                }
            });
        }

        public void pause() {
            // The flag is set before the call is cancelled, so both the loop check and the catch
            // block see the pause.
            paused = true;
            // Before the first request is built the call is null, and the flag alone stops the run
            // at its next buffer.
            if (call != null) {
                call.cancel();
            }
        }

        public void resume() {
            if (paused) {
                paused = false;
                start();
            }
        }

        public void cancel() {
            cancelled = true;
            // Clearing paused makes isPaused false, so resumeDownload refuses a cancelled task.
            paused = false;
            if (call != null) {
                call.cancel();
            }
            // 删除未完成的文件
            if (file.exists()) {
                file.delete();
            }
        }

        public boolean isRunning() {
            // 暂停或取消的任务不是运行中
            return !paused && !cancelled;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * Synchronized on the task, so a resumed run waits here until the run it replaces has
         * left.
         */
        private synchronized void download(int run) throws IOException {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);

            // 断点续传
            if (downloadedBytes > 0) {
                requestBuilder.addHeader("Range", "bytes=" + downloadedBytes + "-");
                Log.d(TAG, "Resuming download from byte: " + downloadedBytes);
            }

            Request request = requestBuilder.build();
            call = client.newCall(request);

            FileOutputStream outputStream = null;
            try (Response response = call.execute()) {
                // Any non-2xx status throws. The catch below rethrows it for a live run, and start
                // reports it through onError.
                if (!response.isSuccessful() && response.code() != 206) {
                    throw new IOException("Download failed: " + response.code());
                }
                // A 200 to a Range request carries the whole file, so the part on disk is replaced.
                if (response.code() != 206) {
                    // The offset is reset so the file is opened without append and overwritten
                    // from the start.
                    downloadedBytes = 0;
                }

                // For a 206 the body length is only the remainder; 4096 bytes on disk plus a
                // 6000-byte body give a total of 10096.
                totalBytes = downloadedBytes + response.body().contentLength();
                Log.d(TAG, "Total size: " + totalBytes + " bytes");

                InputStream inputStream = response.body().byteStream();
                // Append only when continuing from a non-zero offset.
                outputStream = new FileOutputStream(file, downloadedBytes > 0);

                byte[] buffer = new byte[8192];
                int bytesRead;
                long lastNotificationUpdate = System.currentTimeMillis();

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // The check sits after the read but before the write, so a stopped run drops
                    // that buffer and downloadedBytes stays equal to what the file holds.
                    if (paused || cancelled || run != runs) {
                        break;
                    }

                    outputStream.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;

                    // 每 100ms 更新一次进度
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastNotificationUpdate >= 100) {
                        if (callback != null) {
                            callback.onProgress(url, downloadedBytes, totalBytes);
                        }
                        lastNotificationUpdate = currentTime;
                    }
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Only a run that is still current and neither paused nor cancelled reports
                // completion.
                if (!paused && !cancelled && run == runs) {
                    // 下载完成
                    if (callback != null) {
                        callback.onProgress(url, totalBytes, totalBytes);
                        callback.onComplete(url, file.getAbsolutePath());
                    }
                    onTaskComplete(url);
                }
            } catch (IOException e) {
                // Calling call.cancel() from pause or cancel makes the blocking read throw. That
                // exception is swallowed here, so a user stop, or a run that a resume replaced, is
                // not reported through onError.
                if (!paused && !cancelled && run == runs) {
                    throw e;
                }
            } finally {
                // A read that throws, as a cancelled call's read does, skips the close above.
                if (outputStream != null) {
                    // Closing a FileOutputStream that is already closed has no effect, so the
                    // normal path closing it twice is harmless.
                    outputStream.close();
                }
            }
        }
    }

    /**
     * 任务完成回调
     */
    private void onTaskComplete(String url) {
        // Runs on a pool thread after completion or failure; afterwards a new startDownload for
        // the same URL is accepted.
        downloadTasks.remove(url);
        updateNotification();
    }
}
