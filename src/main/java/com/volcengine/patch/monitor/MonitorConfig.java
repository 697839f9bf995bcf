/*
 * Constants shared by crash setup, monitor setup and event reporting.
 */
package com.volcengine.patch.monitor;

public class MonitorConfig {
    public static final String appId = "YOUR_APM_APP_ID";

    public static final String channel = "diff-patch";

    public static final String[] soList = {"libwppatch.so"};
}
