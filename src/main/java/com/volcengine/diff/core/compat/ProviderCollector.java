/*
 * Gathers IntProvider instances into a set, skipping nulls, and reports the largest value any of
 * them supplies.
 */
package com.volcengine.diff.core.compat;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class ProviderCollector {

    public final Set<IntProvider> providers = new HashSet<>();

    public void addProvider(@Nullable IntProvider provider) {
        if (provider == null) {
            return;
        }
        providers.add(provider);
    }

    public int getMaxValue() {
        // Starting at 1 makes an empty set, or one whose values are all below 1, yield 1.
        int max = 1;
        for (IntProvider provider : providers) {
            max = Math.max(max, provider.getValue());
        }
        return max;
    }
}
