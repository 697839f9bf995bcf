/*
 * Loads native libraries by name, skipping names already recorded in a concurrent map. Subclasses
 * supply the actual load in doLoadLibrary, and any Throwable it raises is rethrown as
 * DiffRuntimeException.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

public abstract class NativeLibLoader {
    public final ConcurrentHashMap<String, Boolean> loadedLibs = new ConcurrentHashMap<>();

    public void loadLibrary(@NonNull String soName) {
        if (loadedLibs.containsKey(soName)) {
            return;
        }
        try {
            doLoadLibrary(soName);
        } catch (Throwable e) {
            throw new DiffRuntimeException("Failed to load " + soName, e);
        }
        // Recorded only after a successful load, so a name that failed is tried again on the next
        // call.
        loadedLibs.put(soName, true);
    }


    public abstract void doLoadLibrary(@NonNull String soName);
}
