/*
 * Holds options for the old package and maps the clear-signature flag to and from a nested JSON
 * object under the oldPkgOption key. The byte array stays in memory only; neither readFrom nor
 * writeTo touches it.
 */
package com.volcengine.diff.core.extra;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageOptionExt implements ExtraJsonable {

    public static final String OLD_PKG_OPTION_KEY = "oldPkgOption";
    public static final String IS_CLEAR_SIGNATURE_KEY = "isClearSignature";

    public boolean clearSignature = false;

    public byte[] bytes;

    @Override
    public int getValue() {
        return 1;
    }

    @Override
    public void readFrom(@NonNull JSONObject source) {
        // A missing or non-object entry leaves the flag as it was, but a present entry without the
        // flag resets it to false.
        JSONObject option = source.optJSONObject(OLD_PKG_OPTION_KEY);
        if (option == null) {
            return;
        }
        clearSignature = option.optBoolean(IS_CLEAR_SIGNATURE_KEY, false);
    }

    @Override
    @NonNull
    public JSONObject writeTo(@NonNull JSONObject target) {
        // Writes {"isClearSignature": flag} under oldPkgOption, replacing any existing entry, and
        // returns the nested object rather than target.
        JSONObject result = new JSONObject();
        try {
            result.put(IS_CLEAR_SIGNATURE_KEY, isClearSignature());
            target.put(OLD_PKG_OPTION_KEY, result);
        } catch (JSONException e) {
            // Only a null key makes put throw, and both keys are constants.
            throw new IllegalStateException(e);
        }
        return result;
    }

    public boolean isClearSignature() {
        return clearSignature;
    }

    public void setClearSignature(boolean clearSignature) {
        this.clearSignature = clearSignature;
    }


    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
