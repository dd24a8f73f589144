/*
 * Starts AppActivity with a bound billing store and checks the engine frame it shows and the flags
 * set on its window.
 */
package com.weltedex.texaspoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.UnpaidBillingService;

import org.cocos2dx.lib.ResizeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startShowsRendererAndEngineFrameOnAKeptOnTranslucentScreen() {
        // Registered before the activity is built, so the billing bind made during setup finds a
        // service.
        PlayStore.install(new UnpaidBillingService());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ResizeLayout root = (ResizeLayout) content.getChildAt(0);
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof SurfaceView);
        assertTrue(root.getChildAt(1) instanceof ResizeLayout);
        int flags = activity.getWindow().getAttributes().flags;
        // Masking isolates one bit, so other window flags do not affect the check.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
