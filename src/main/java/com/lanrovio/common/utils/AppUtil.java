/*
 * Holds one static method that ignores its Context and returns a constant string.
 */
package com.lanrovio.common.utils;

import android.content.Context;

public class AppUtil {
    public static String getPublicBase64Key(Context context){
        return "";
    }
}
