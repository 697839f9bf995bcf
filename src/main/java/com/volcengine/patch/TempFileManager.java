/*
 * Process-wide singleton that supplies the patch temp directory under the app cache and limits how
 * often it is cleaned. cleanupIfDue lists entries older than two hours on the caller's thread and
 * hands them to one lazily created background thread for deletion, at most once per hour of
 * elapsed realtime.
 */
package com.volcengine.patch;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TempFileManager {

    public static final String TEMP_DIR_NAME = "diff-patch-temp";
    public static final int CLEAN_INTERVAL_MS = 60 * 60 * 1000;
    /**
     * 2 hours (7,200,000 ms), measured by wall-clock lastModified age; CLEAN_INTERVAL_MS is 1 hour
     * (3,600,000 ms).
     */
    public static final int JUNK_AGE_MS = 60 * 60 * 1000 * 2;

    public ExecutorService executor;
    /**
     * Starts at 0 and is compared with elapsedRealtime, the time since boot, so the first call in
     * a process cleans only once the device has been up for at least an hour.
     */
    public long lastCleanTime;

    public volatile static TempFileManager instance;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to threads
     * that skip the lock.
     */
    public static TempFileManager getInstance() {
        if (instance == null) {
            synchronized (TempFileManager.class) {
                if (instance == null) {
                    instance = new TempFileManager();
                }
            }
        }

        return instance;
    }

    @NonNull
    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    @NonNull
    private List<File> listJunkFiles(@NonNull File tempDir) {
        List<File> outputList = new ArrayList<>();

        // Lists direct children only. listFiles returns null for a missing or unreadable
        // directory, which yields an empty list.
        File[] files = tempDir.listFiles();
        if (files == null || files.length == 0) {
            return outputList;
        }

        long currentTimeMillis = System.currentTimeMillis();
        for (File file : files) {
            // Example: a file modified 3 hours ago has an age of 10,800,000 ms, which is at least
            // 7,200,000, so it is selected; a file modified 1 hour ago is kept.
            if (currentTimeMillis - file.lastModified() >= JUNK_AGE_MS) {
                outputList.add(file);
            }
        }

        return outputList;
    }

    private void deleteFiles(@NonNull List<File> junkFiles) {
        if (junkFiles.size() == 0) {
            return;
        }

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (File junkFile : junkFiles) {
                    FileUtils.deleteQuietly(junkFile);
                }
            }
        });
    }

    public File getTempDir(@NonNull Context context) {
        File tempDir = new File(context.getCacheDir(), TEMP_DIR_NAME);
        FileUtils.ensureDirectory(tempDir);

        return tempDir;
    }

    public void cleanupIfDue(@NonNull Context context) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCleanTime >= CLEAN_INTERVAL_MS) {
            List<File> junkFiles = listJunkFiles(getTempDir(context));
            deleteFiles(junkFiles);
            // Only a cleanup restarts the interval, so frequent calls can't keep postponing it.
            lastCleanTime = now;
        }
    }
}
