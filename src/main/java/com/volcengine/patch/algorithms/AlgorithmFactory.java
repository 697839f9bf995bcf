/*
 * Hands out patch algorithm instances by numeric id, returning the native-backed WP implementation
 * for the one supported id and throwing for any other.
 */
package com.volcengine.patch.algorithms;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.AlgorithmProvider;
import com.volcengine.diff.core.DiffFormat;
import com.volcengine.diff.core.algorithms.IPatchAlgorithm;
import com.volcengine.diff.core.exception.UnknownAlgorithmException;

public class AlgorithmFactory implements AlgorithmProvider {
    @Override
    @NonNull
    public IPatchAlgorithm getPatchAlgorithm(int algorithmId) {
        // Only algorithm id 0x10000 is backed by the native wppatch implementation
        if (algorithmId != DiffFormat.ALGORITHM_WP0000) {
            // The exception is unchecked, since no throws clause is declared, so callers never
            // receive null; the id is shown in hex.
            throw new UnknownAlgorithmException("Unknown algorithm " + Integer.toHexString(algorithmId));
        }
        return new WPPatchAlgorithmAndroidImpl();
    }
}
