/*
 * Process-wide native library loader: INSTANCE is built when the class loads and getInstance
 * returns it. doLoadLibrary passes the bare name to System.loadLibrary, so callers give the name
 * without the lib prefix or the .so suffix.
 */
package com.volcengine.patch;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.NativeLibLoader;

/**
 * Loads the patch native libraries through System.loadLibrary.
 */
public class PatchLoader extends NativeLibLoader {

    public static final PatchLoader INSTANCE = new PatchLoader();

    public static PatchLoader getInstance() {
        return INSTANCE;
    }

    @Override
    public void doLoadLibrary(@NonNull String soName) {
        System.loadLibrary(soName);
    }
}
