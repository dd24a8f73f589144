/*
 * Tells whether the device runs MIUI by reading the MIUI version system property.
 */
package com.lanrovio.common.utils;

import android.text.TextUtils;

public class MIUIUtils {
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * True when the system names a MIUI version.
     */
    public static boolean isMIUI() {
        try {
            // SystemProperties is outside the public SDK, so its static get is reached by
            // reflection, and any exception makes the answer false.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String version = (String) properties.getMethod("get", String.class).invoke(null, KEY_MIUI_VERSION_NAME);
            return !TextUtils.isEmpty(version);
        } catch (Exception e) {
            return false;
        }
    }
}
