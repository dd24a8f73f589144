// Stand-in for the cocos2d-x engine's activity: loads the game library and shows an empty engine frame.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    protected ResizeLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("cocos2dcpp");
        mFrameLayout = new ResizeLayout(this);
        setContentView(mFrameLayout);
    }
}
