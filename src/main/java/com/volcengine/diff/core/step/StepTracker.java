/*
 * Keeps listeners per step name and, when a step is reported, calls each listener's before or
 * after hook in the order they were registered. A listener must be added before notifyStep runs
 * for that step, or it is not called.
 */
package com.volcengine.diff.core.step;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StepTracker {

    public interface StepListener {
        void onBefore();

        void onAfter();
    }

    public static final String STEP_BEFORE_TYPE = "step_before";
    public static final String STEP_AFTER_TYPE = "step_after";
    public static final String DELETE_OLD_PKG_SIGNATURE_STEP = "delete_old_pkg_signature";

    public final Map<String, ArrayList<StepListener>> listenersByStep = new HashMap<>();

    /**
     * The list for a step is created on first use; adding the same listener twice makes it run
     * twice.
     */
    public void addListener(@NonNull String step, @NonNull StepListener listener) {
        ArrayList<StepListener> listeners = listenersByStep.get(step);
        if (listeners == null) {
            listeners = new ArrayList<>();
            listenersByStep.put(step, listeners);
        }
        listeners.add(listener);
    }

    public void notifyStep(@NonNull String name, @NonNull String type) {
        ArrayList<StepListener> listeners = listenersByStep.get(name);
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        for (StepListener listener : listeners) {
            // A type other than the two constants calls no listener.
            if (STEP_BEFORE_TYPE.equals(type)) {
                listener.onBefore();
            } else if (STEP_AFTER_TYPE.equals(type)) {
                listener.onAfter();
            }
        }
    }

}
