/*
 * Application subclass that initializes the Facebook SDK with the application context when the
 * process starts.
 */
package com.weltedex.texaspoker;

import android.app.Application;

import com.facebook.FacebookSdk;

public class FBApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
