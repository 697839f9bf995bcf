/*
 * Holds the result of one package check: the verifier type, the digest string, its length and the
 * size of the checked input. Instances are immutable, compare by all four fields and print their
 * type by name.
 */
package com.volcengine.diff.core.verify;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * 包校验类
 */
public class PackageVerifyInfo {
    /**
     * Length of value; Md5PackageVerifier sets it from the digest string's length.
     */
    public final int size;
    /**
     * Byte count of the checked file or array, taken from File.length() or the array length.
     */
    public final long fileSize;
    public final int type;

    @NonNull
    public final String value;


    public PackageVerifyInfo(int size, long fileSize, int type, @NonNull String value) {
        this.size = size;
        this.fileSize = fileSize;
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public long getFileSize() {
        return fileSize;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PackageVerifyInfo{" +
                "mType=" + getTypeName() +
                ", mSize=" + size +
                ", mFileSize=" + fileSize +
                ", mValue='" + value + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // An exact class check rather than instanceof, so a subclass instance never equals a
        // PackageVerifyInfo.
        if (obj == null || PackageVerifyInfo.class != obj.getClass()) {
            return false;
        }

        PackageVerifyInfo that = (PackageVerifyInfo) obj;
        return type == that.type
                && size == that.size
                && fileSize == that.fileSize
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, size, fileSize, value);
    }

    @NonNull
    public String getTypeName() {
        // Only type 1 has a name; any other type prints as Unknown.
        switch (type) {
            case 1:
                return "Md5";
            default:
                return "Unknown";
        }
    }
}
