/*
 * Gathers one measurement through setters that each return the same event, so calls can be
 * chained, and then hands it to a MonitorCallback. The callback reads it back as three separate
 * JSON objects. The JSON getters copy the two maps at the moment they are called, so a put made
 * after a getter call does not show up in that getter's result. A repeated key replaces the
 * earlier value, because both maps are keyed by name.
 */
package com.volcengine.patch.monitor;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.volcengine.diff.core.utils.ThrowableUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One monitoring event: categories become its dimensions, metrics its numbers, and the tag and
 * throwable its extras. report() hands it to the callback.
 */
public class MonitorEvent {
    public String tag;
    public String eventName;
    public MonitorCallback callback;
    public int status;
    public boolean success;
    public long startTime;
    public Throwable throwable;
    public final Map<String, Object> categories = new LinkedHashMap<>();
    public final Map<String, Object> metrics = new LinkedHashMap<>();

    public MonitorEvent setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public MonitorEvent setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public MonitorEvent setCallback(@Nullable MonitorCallback callback) {
        this.callback = callback;
        return this;
    }

    public MonitorEvent setStatus(int status) {
        this.status = status;
        return this;
    }

    public MonitorEvent setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public MonitorEvent setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public MonitorEvent setThrowable(@Nullable Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public MonitorEvent putMetric(String key, long value) {
        metrics.put(key, value);
        return this;
    }

    public MonitorEvent putCategory(String key, String value) {
        categories.put(key, value);
        return this;
    }

    public MonitorEvent putCategory(String key, int value) {
        categories.put(key, value);
        return this;
    }

    /**
     * The "duration" metric: milliseconds of SystemClock.elapsedRealtime since the start time.
     */
    public MonitorEvent recordDuration() {
        // Meaningful only when startTime was taken from SystemClock.elapsedRealtime. If startTime
        // is left at 0, the metric becomes the whole time since boot. Calling this twice keeps
        // only the later value, because the key is the same.
        return putMetric("duration", SystemClock.elapsedRealtime() - startTime);
    }

    public void report() {
        // With no callback set, the event is dropped without any error.
        if (callback != null) {
            callback.onEvent(this);
        }
    }

    public String getEventName() {
        return eventName;
    }

    @NonNull
    public JSONObject getMetrics() {
        return new JSONObject(metrics);
    }

    @NonNull
    public JSONObject getDimensions() throws JSONException {
        JSONObject dimensions = new JSONObject(categories);
        // These are put after the categories are copied, so a category named status or success is
        // overwritten by the fields.
        dimensions.put("status", status);
        dimensions.put("success", success);
        return dimensions;
    }

    @NonNull
    public JSONObject getExtras() throws JSONException {
        JSONObject extras = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null tag leaves "tag" out of the
        // extras. The throwable entry holds the full stack trace text, not only the message.
        extras.put("tag", tag);
        if (throwable != null) {
            extras.put("throwable", ThrowableUtils.getStackTraceString(throwable));
        }
        return extras;
    }
}
