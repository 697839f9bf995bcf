/*
 * Loads the wppatch native library during class initialization so the inherited algorithm can run.
 */
package com.volcengine.patch.algorithms;

import com.volcengine.diff.core.algorithms.WPPatchAlgorithm;
import com.volcengine.patch.PatchLoader;

public class WPPatchAlgorithmAndroidImpl extends WPPatchAlgorithm {
    static {
        PatchLoader.getInstance().loadLibrary("wppatch");
    }
}
