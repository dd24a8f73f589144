/*
 * Robolectric tests of FacebookManager's login and of the Facebook share and install checks,
 * reached both directly and through PlatformAndroid. Login is played by starting Facebook's
 * activity for a result and answering it with FacebookLoginAnswer. The test then checks the line
 * the game receives and the SDK's current token. The share test checks which calls open Facebook's
 * dialog and which ones answer false on this test device.
 */
package com.lanrovio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookLoginAnswer;
import com.weltedex.texaspoker.AppActivity;
import com.weltedex.texaspoker.GameOutput;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
    @Rule
    public GameOutput game = new GameOutput();

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // INTERNET is granted before each test, ahead of any Facebook call.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void loginThroughFacebooksActivityGivesTheGameTheTokenAndDestroyLogsOut() {
        FacebookManager.getsInstance().login();

        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The answer is built from the very intent the manager started, so it carries the
        // manager's own request.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, FacebookLoginAnswer.loggedIn(login.intent, "fb-token"));
        assertTrue(game.printed("FacebookManager.loginResult(true, fb-token)"));
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());

        // Destroying the activity logs out, so the SDK's current token is gone afterwards.
        controller.pause().stop().destroy();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aLinkOpensFacebooksShareDialogAndWhatThisDeviceCannotShowAnswersFalse() throws Exception {
        PlatformAndroid platform = PlatformAndroid.getInstance();
        FacebookManager facebook = FacebookManager.getsInstance();
        // Platform calls with scenes 0 and 1 are checked beside FacebookManager calls with its two
        // scene constants, and they give the same answers; sharing a link in scene 0 opens
        // FacebookActivity.
        assertTrue(platform.shareLinkToFB(0, "Join", "my table", "http://localhost/invite"));
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(facebook.shareLinkToFB(FacebookManager.FB_SHARE_SCNE_FB, "Join", "my table", "http://localhost/invite"));
        assertTrue(platform.isFbInstall(0));
        assertTrue(facebook.isFbInstall(FacebookManager.FB_SHARE_SCNE_FB));

        File photo = new File(activity.getFilesDir(), "hand.png");
        // A real image file is copied from the app's assets so the photo shares get a path that
        // exists.
        try (InputStream in = activity.getAssets().open("share_icon.png")) {
            Files.copy(in, photo.toPath());
        }
        // On this device, link sharing in the FB_SHARE_SCEBE_MSG scene, photo sharing in either
        // scene and the install check for scene 1 all answer false.
        assertFalse(platform.shareLinkToFB(1, "Join", "my table", "http://localhost/invite"));
        assertFalse(platform.sharePhotoToFb(0, photo.getPath()));
        assertFalse(platform.sharePhotoToFb(1, photo.getPath()));
        assertFalse(platform.isFbInstall(1));
        assertFalse(facebook.shareLinkToFB(FacebookManager.FB_SHARE_SCEBE_MSG, "Join", "my table", "http://localhost/invite"));
        assertFalse(facebook.sharePhotoToFb(FacebookManager.FB_SHARE_SCNE_FB, photo.getPath()));
        assertFalse(facebook.isFbInstall(FacebookManager.FB_SHARE_SCEBE_MSG));
    }
}
