/*
 * Maps an algorithm flag from a diff file to the patch algorithm implementation.
 */
package com.volcengine.diff.core;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.algorithms.IPatchAlgorithm;

public interface AlgorithmProvider {
    @NonNull
    IPatchAlgorithm getPatchAlgorithm(int algorithmFlag);
}
