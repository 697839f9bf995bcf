/*
 * Sets up the crash and performance monitoring SDKs once and forwards patch events to the
 * performance monitor. A lazily created singleton holds the setup state: start runs crash setup,
 * then monitor setup, under a lock. reportEvent sends each event to the monitor looked up by the
 * same app id that start registers.
 */
package com.volcengine.patch.monitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apm.insight.MonitorCrash;
import com.bytedance.framwork.core.apm.SDKMonitor;
import com.bytedance.framwork.core.apm.SDKMonitorUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmMonitor {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    public static volatile ApmMonitor instance = null;

    public boolean initialized;

    public static ApmMonitor getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // racing threads from each creating one.
        if (instance == null) {
            synchronized (ApmMonitor.class) {
                if (instance == null) {
                    instance = new ApmMonitor();
                }
            }
        }
        return instance;
    }

    private void initCrashSdk(@NonNull Context context,
                              @Nullable String deviceId,
                              @NonNull String userId) {
        MonitorCrash.Config config = MonitorCrash.Config.sdk(MonitorConfig.appId)
                .token("YOUR_APM_TOKEN")
                .versionCode(1L)
                .versionName("0.0.2-alpha.1")
                .channel(MonitorConfig.channel)
                .soList(MonitorConfig.soList)
                .dynamicParams(new MonitorCrash.Config.IDynamicParams() {
                    @Override
                    public String a() {
                        // Hands the caller's device id to the crash SDK; it may be null here.
                        return deviceId;
                    }

                    @Override
                    public String b() {
                        return null;
                    }
                })
                .build();
        // Passing the application context avoids handing the SDK a short-lived context such as an
        // Activity.
        MonitorCrash monitorCrash = MonitorCrash.initSDK(context.getApplicationContext(), config);
        monitorCrash.addTags("host_appid", userId);
    }

    private void initMonitorSdk(@NonNull Context context,
                                @NonNull String deviceId,
                                @NonNull String userId) {

        JSONObject header = new JSONObject();
        // JSONObject.put fails only on a null key or a non-finite number, so a failure is printed
        // and setup continues with the fields already added.
        try {
            header.put("aid", MonitorConfig.appId);
            header.put("device_id", deviceId);
            header.put("host_aid", MonitorConfig.appId);
            header.put("app_version", 1);
            header.put("channel", MonitorConfig.channel);
            header.put("update_version_code", "0.0.2-alpha.1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The settings and report URLs are keyed by the same app id used in initMonitor and
        // reportEvent.
        SDKMonitorUtils.setConfigUrl(MonitorConfig.appId, Arrays.asList(
                "https://apmplus.volces.com/settings/get"
        ));

        SDKMonitorUtils.setDefaultReportUrl(
                MonitorConfig.appId,
                Collections.singletonList(
                        "https://apmplus.volces.com/monitor/collect/c/performance/")

        );

        SDKMonitorUtils.initMonitor(
                context.getApplicationContext(),
                MonitorConfig.appId,
                header,
                false,
                new SDKMonitor.IGetExtendParams() {
                    @Override
                    public String b() {
                        return null;
                    }

                    @Override
                    public Map<String, String> a() {
                        return null;
                    }
                }
        );
    }

    /**
     * Synchronized, so concurrent callers cannot run the SDK setup twice.
     */
    public synchronized void start(@NonNull Context context,
                                   @NonNull String deviceId, @NonNull String userId) {
        if (initialized) {
            return;
        }

        initCrashSdk(context, deviceId, userId);
        initMonitorSdk(context, deviceId, userId);

        // The flag is set only after both setups return, so an exception in either leaves it false
        // and a later start retries both.
        initialized = true;
    }

    public void reportEvent(@NonNull MonitorEvent event) {
        try {
            String eventName = event.getEventName();
            JSONObject metrics = event.getMetrics();
            JSONObject dimensions = event.getDimensions();
            JSONObject extras = event.getExtras();
            // monitorEvent takes dimensions before metrics, the reverse of the getter order above;
            // a JSONException drops the event silently.
            SDKMonitorUtils.getInstance(
                    MonitorConfig.appId
            ).monitorEvent(eventName, dimensions, metrics, extras);
        } catch (JSONException e) {
            // ignored
        }
    }
}
