/*
 * Holds two public static strings, an app id and a public key.
 */
package com.weltedex.texaspoker;

public class AppConfig {
    public static String APP_ID = "YOUR_WECHAT_APP_ID"; //需要修改
    public static String PUBLIC_KEY =  "YOUR_PUBLIC_KEY";
}
