/*
 * Contract for extra data that loads itself from a JSONObject, writes itself into one and, as an
 * IntProvider, supplies an int value.
 */
package com.volcengine.diff.core.extra;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.compat.IntProvider;

import org.json.JSONObject;

public interface ExtraJsonable extends IntProvider {

    void readFrom(@NonNull JSONObject source);

    @NonNull
    JSONObject writeTo(@NonNull JSONObject target);
}
