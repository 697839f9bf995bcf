// Stand-in for the performance monitoring SDK, which can't be had: instead of sending an event to
// the monitoring service, it writes it to android.util.Log under the tag "SDKMonitor".
package com.bytedance.framwork.core.apm;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class SDKMonitor {
    public static final String TAG = "SDKMonitor";

    public interface IGetExtendParams {
        String b();

        Map<String, String> a();
    }

    public final String appId;

    public SDKMonitor(String appId) {
        this.appId = appId;
    }

    public void monitorEvent(String name, JSONObject dimensions, JSONObject metrics, JSONObject extras) {
        Log.i(TAG, appId + " " + name + " dimensions=" + dimensions + " metrics=" + metrics + " extras=" + extras);
    }
}
