/*
 * Holds the context and user id shared by patch requests and builds each PatchRequest. Before
 * doing so it starts ApmMonitor with the application context, the device id and the user id.
 */
package com.volcengine.patch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.volcengine.patch.monitor.ApmMonitor;

import java.io.File;

public class PatchRequestWrapper {

    // context
    public final Context context;

    // params
    public String userId;

    public String deviceId = null;


    public PatchRequestWrapper(@NonNull Context context, @NonNull String userId) {
        this.context = context;
        this.userId = userId;
    }

    @NonNull
    public PatchRequestWrapper deviceId(@NonNull String deviceId) {
        // Must be called before newRequest, because the device id reaches ApmMonitor only there;
        // without this call null is passed.
        this.deviceId = deviceId;
        return this;
    }

    @NonNull
    public PatchRequest newRequest(@NonNull File oldFile, @NonNull File diffFile, @NonNull File outputFile) {
        // 初始化monitor
        ApmMonitor.getInstance().start(context.getApplicationContext(), deviceId, userId);

        return new PatchRequest(context, oldFile, diffFile, outputFile, userId);
    }
}
