/*
 * Supplies one int value; ProviderCollector reads it from each provider to pick the largest.
 */
package com.volcengine.diff.core.compat;

public interface IntProvider {
    int getValue();
}
