/*
 * Records elapsed-realtime timestamps around one tracked step, with -1 marking a callback that has
 * not fired. PatchRequest resets both fields before each run.
 */
package com.volcengine.patch;

import android.os.SystemClock;

import com.volcengine.diff.core.step.StepTracker;

public class CostTimer implements StepTracker.StepListener {

    public long startTime;
    public long endTime;

    public CostTimer() {
        startTime = -1;
        endTime = -1;
    }

    @Override
    public void onBefore() {
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onAfter() {
        endTime = SystemClock.elapsedRealtime();
    }

    public boolean isComplete() {
        return startTime != -1 && endTime != -1;
    }

    public long getDuration() {
        // Only meaningful when isComplete returns true; for example, onBefore at 1000 and onAfter
        // at 1250 give 250 ms.
        return endTime - startTime;
    }
}
