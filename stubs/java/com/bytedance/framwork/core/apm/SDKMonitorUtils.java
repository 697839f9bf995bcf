// Stand-in for the performance monitoring SDK's entry point, which can't be had: it keeps one
// SDKMonitor per app id and has no network, so the service URLs it is given are not used.
package com.bytedance.framwork.core.apm;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDKMonitorUtils {
    public static final Map<String, SDKMonitor> monitors = new HashMap<>();

    public static void setConfigUrl(String appId, List<String> urls) {
    }

    public static void setDefaultReportUrl(String appId, List<String> urls) {
    }

    public static void initMonitor(Context context, String appId, JSONObject header, boolean debug,
                                   SDKMonitor.IGetExtendParams params) {
        getInstance(appId);
    }

    public static synchronized SDKMonitor getInstance(String appId) {
        SDKMonitor monitor = monitors.get(appId);
        if (monitor == null) {
            monitor = new SDKMonitor(appId);
            monitors.put(appId, monitor);
        }
        return monitor;
    }
}
