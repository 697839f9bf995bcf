/*
 * Runs one patch of an old file with a diff file into an output file and reports the outcome.
 * patch builds a DiffPatcher with this request's logger, temp directory, step timer and algorithm
 * provider. It routes the returned DiffFile to handleSuccess and any thrown error to
 * handleFailure. Both paths log, send an event built by buildEvent through MonitorListener to
 * ApmMonitor, and then call the optional listener. costTimer is shared across runs and reset at
 * the start of each patch, and every run ends by asking TempFileManager for a cleanup if one is
 * due.
 */
package com.volcengine.patch;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.volcengine.diff.core.AlgorithmProvider;
import com.volcengine.diff.core.DiffFile;
import com.volcengine.diff.core.DiffLogger;
import com.volcengine.diff.core.DiffPatcher;
import com.volcengine.diff.core.exception.PatchException;
import com.volcengine.diff.core.step.StepTracker;
import com.volcengine.diff.core.utils.FileUtils;
import com.volcengine.patch.algorithms.AlgorithmFactory;
import com.volcengine.patch.monitor.ApmMonitor;
import com.volcengine.patch.monitor.MonitorCallback;
import com.volcengine.patch.monitor.MonitorEvent;
import com.volcengine.patch.util.StorageUtils;

import java.io.File;

public class PatchRequest {

    public static final String TAG = "PatchRequest";
    public static final String PKG_PATCH_EVENT = "pkg_patch";

    // context
    public final Context context;
    public final File oldFile;
    public final File diffFile;
    public final File outputFile;

    // params
    public final AlgorithmProvider algorithmProvider = new AlgorithmFactory();
    /**
     * Forwards each reported event to the ApmMonitor singleton.
     */
    public final MonitorCallback monitorListener = new MonitorListener();
    /**
     * Times the step that deletes the old package signature; every patch call on this request
     * reuses it.
     */
    public final CostTimer costTimer = new CostTimer();
    public final DiffLogger logger = new PatchLogger();

    public String userId;

    public PatchRequest(@NonNull Context context,
                        @NonNull File oldFile,
                        @NonNull File diffFile,
                        @NonNull File outputFile,
                        @NonNull String userId) {
        this.context = context;
        this.oldFile = oldFile;
        this.diffFile = diffFile;
        this.outputFile = outputFile;
        this.userId = userId;
    }

    private void handleSuccess(long startTime,
                               @NonNull DiffFile patchedDiffFile,
                               @Nullable OnPatchListener listener) {
        // Uses the same elapsedRealtime clock as patch, so the difference is the full run time,
        // including setup.
        long costTimeMs = SystemClock.elapsedRealtime() - startTime;
        logger.info(TAG, "patch diff file success, cost " + costTimeMs + " ms");

        reportSuccess(startTime, patchedDiffFile);

        if (listener != null) {
            listener.onSuccess(patchedDiffFile);
        }
    }

    private void handleFailure(long startTime,
                               @NonNull Throwable throwable,
                               @Nullable OnPatchListener listener) {
        PatchLogger.logError(TAG, "Failed to patch diff file", throwable);

        // Removes the output file so a failed run leaves no partial output behind.
        FileUtils.deleteQuietly(outputFile);

        reportFailure(startTime, throwable);

        if (listener != null) {
            listener.onFailed(throwable);
        }
    }

    private void reportSuccess(long startTime,
                               @NonNull DiffFile patchedDiffFile) {
        MonitorEvent monitorEvent = buildEvent(true)
                .setStartTime(startTime)
                .recordDuration()
                .putCategory("algorithms", patchedDiffFile.getAlgorithmString())
                .putMetric("new_pkg_size", outputFile.length());
        // The step metric is added only when both timer callbacks fired in this run, because a
        // skipped step leaves -1 in a field.
        if (costTimer.isComplete()) {
            monitorEvent.putMetric("delete_old_pkg_signature", costTimer.getDuration());
        }
        monitorEvent.report();
    }

    private void reportFailure(long startTime,
                               @NonNull Throwable throwable) {
        Log.e("vediff", "report errorcode " + getErrorCode(throwable));
        buildEvent(false)
                .setStartTime(startTime)
                .putCategory("error_code", getErrorCode(throwable))
                .putMetric("disk_free_size", StorageUtils.getAvailableBytes())
                .setThrowable(throwable)
                .report();
    }

    /**
     * Errors that are not a PatchException report code 0, so 0 in the event means the failure
     * carried no patch error code.
     */
    private int getErrorCode(@NonNull Throwable throwable) {
        if (throwable instanceof PatchException) {
            return ((PatchException) throwable).getErrorCode();
        }

        return 0;
    }

    private MonitorEvent buildEvent(boolean status) {
        MonitorEvent event = new MonitorEvent()
                .setTag(TAG)
                .setEventName(PKG_PATCH_EVENT)
                .setCallback(monitorListener);
        if (status) {
            event.setStatus(0).setSuccess(true);
        } else {
            event.setStatus(2).setSuccess(false);
        }
        // Every event carries the old and diff file sizes. File.length() gives 0 for a missing
        // file, so a failure caused by an absent diff file reports diff_pkg_size 0.
        event.putMetric("old_pkg_size", oldFile.length());
        event.putMetric("diff_pkg_size", diffFile.length());
        event.putCategory("userId", userId);
        return event;
    }

    public void patch() {
        // Runs without a callback, so the outcome shows only in logs and monitoring.
        patch(null);
    }

    public void patch(@Nullable OnPatchListener listener) {
        long startTime = SystemClock.elapsedRealtime();
        // A run that skips the signature step must not report the step time of an earlier run.
        costTimer.startTime = costTimer.endTime = -1;

        logger.info(TAG,
                "start patch oldFile: " + oldFile +
                        "diffFile: " + diffFile +
                        "outputFile: " + outputFile
        );

        try {
            DiffPatcher patcher = new DiffPatcher(oldFile, diffFile, outputFile);

            // 使用log配置patcher log
            patcher.setLogger(logger);

            // 设置临时文件夹保存diff patch过程中产生的临时文件
            patcher.setTempDir(TempFileManager.getInstance().getTempDir(context));

            // 监控patch步骤
            patcher.addStepListener(StepTracker.DELETE_OLD_PKG_SIGNATURE_STEP, costTimer);

            patcher.setAlgorithmProvider(algorithmProvider);

            // 处理成功
            handleSuccess(startTime, patcher.patch(), listener);
        } catch (Throwable throwable) {
            // 处理失败
            handleFailure(startTime, throwable, listener);
        } finally {
            // 距上次调用超过清理间隔时触发tmp临时文件夹的清理
            TempFileManager.getInstance().cleanupIfDue(context);
        }
    }

    /**
     * Callbacks run on the thread that called patch, after the run's logging and monitoring.
     */
    public interface OnPatchListener {

        /**
         * 合并差分升级包成功
         *
         * @param patchedDiffFile 成功合并的差分包
         */
        void onSuccess(@NonNull DiffFile patchedDiffFile);

        /**
         * 合并差分升级包失败
         *
         * @param throwable 错误信息
         */
        void onFailed(@NonNull Throwable throwable);
    }

    public static class MonitorListener implements MonitorCallback {

        @Override
        public void onEvent(@NonNull MonitorEvent event) {
            ApmMonitor.getInstance().reportEvent(event);
        }
    }
}
