/*
 * Single-method callback for receiving monitor events, usable as a lambda.
 */
package com.volcengine.patch.monitor;

public interface MonitorCallback {
    void onEvent(MonitorEvent event);
}
