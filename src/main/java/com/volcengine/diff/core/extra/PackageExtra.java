/*
 * Wraps the old package's options as extra JSON data, passing reading and writing to the
 * PackageOptionExt, and reports the largest value among its option providers.
 */
package com.volcengine.diff.core.extra;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.compat.ProviderCollector;

import org.json.JSONObject;

public class PackageExtra implements ExtraJsonable {
    public final PackageOptionExt oldPackageOption;
    public final ProviderCollector optionProviders = new ProviderCollector();

    public PackageExtra(@NonNull PackageOptionExt oldPackageOption) {
        this.oldPackageOption = oldPackageOption;
    }

    @Override
    public int getValue() {
        // Re-adding the option on each call is harmless because the set keeps it once; the result
        // is at least 1, and providers added through optionProviders can raise it.
        optionProviders.addProvider(oldPackageOption);
        return optionProviders.getMaxValue();
    }

    @Override
    public void readFrom(@NonNull JSONObject source) {
        oldPackageOption.readFrom(source);
    }

    @Override
    @NonNull
    public JSONObject writeTo(@NonNull JSONObject target) {
        // The nested object returned by the option is dropped so callers get the outer target
        // back.
        oldPackageOption.writeTo(target);
        return target;
    }

    @NonNull
    public JSONObject createJson() {
        return writeTo(new JSONObject());
    }

    @NonNull
    public PackageOptionExt getOldPackageOption() {
        return oldPackageOption;
    }
}
