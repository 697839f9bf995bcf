/*
 * Contract for applying a diff file to an old file and writing the output; getAlgorithm returns
 * the implementation's int identifier.
 */
package com.volcengine.diff.core.algorithms;

import androidx.annotation.NonNull;

import com.volcengine.diff.core.DiffFile;

import java.io.File;

public interface IPatchAlgorithm {
    int getAlgorithm();

    void patch(@NonNull File oldFile, @NonNull DiffFile diffFile, @NonNull File outputFile);
}
