// Stand-in for the crash monitoring SDK, which can't be had: it keeps the configuration and tags
// it is given and reports nothing. Only the members this library calls are here.
package com.apm.insight;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MonitorCrash {
    public static final String TAG = "MonitorCrash";

    public final Config config;
    public final Map<String, String> tags = new HashMap<>();

    public MonitorCrash(Config config) {
        this.config = config;
    }

    public static MonitorCrash initSDK(Context context, Config config) {
        Log.i(TAG, "init " + config.appId + " channel " + config.channel);
        return new MonitorCrash(config);
    }

    public MonitorCrash addTags(String key, String value) {
        tags.put(key, value);
        return this;
    }

    public static class Config {
        public interface IDynamicParams {
            String a();

            String b();
        }

        public final String appId;
        public String token;
        public long versionCode;
        public String versionName;
        public String channel;
        public String[] soList;
        public IDynamicParams dynamicParams;

        public Config(String appId) {
            this.appId = appId;
        }

        public static Config sdk(String appId) {
            return new Config(appId);
        }

        public Config token(String token) {
            this.token = token;
            return this;
        }

        public Config versionCode(long versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Config versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Config channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Config soList(String[] soList) {
            this.soList = soList;
            return this;
        }

        public Config dynamicParams(IDynamicParams dynamicParams) {
            this.dynamicParams = dynamicParams;
            return this;
        }

        public Config build() {
            return this;
        }
    }
}
