/*
 * Robolectric tests of WeChat login and sharing. Requests go to WeChat as intents aimed at its
 * package, which sentToWeChat reads back. WeChat's replies are played by creating WXEntryActivity
 * with the reply fields as extras. The tests check the request fields, the lines the game receives
 * and the toasts, and that nothing is sent while WeChat isn't installed.
 */
package com.lanrovio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.weltedex.texaspoker.AppActivity;
import com.weltedex.texaspoker.GameOutput;
import com.weltedex.texaspoker.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiChatTest {
    @Rule
    public GameOutput game = new GameOutput();

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void installWeChat() {
        // Installing a package with WeChat's name is what makes the install checks pass and lets
        // requests go out.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    private Intent sentToWeChat() {
        // Fails unless the next started intent is aimed at WeChat's package.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        return sent;
    }

    /** WeChat's reply, as the WeChat app hands it to the game's entry activity. */
    private WXEntryActivity reply(int type, int errCode, String code) {
        Intent reply = new Intent().putExtra("type", type).putExtra("errCode", errCode).putExtra("code", code);
        // Only create runs, which is enough for the entry activity to handle the reply and finish.
        return Robolectric.buildActivity(WXEntryActivity.class, reply).create().get();
    }

    @Test
    public void loginSendsTheAuthRequestAndWeChatsReplyGivesTheGameTheCode() {
        installWeChat();
        WeiChat.getInstance().login();

        Intent sent = sentToWeChat();
        // The auth request asks for the snsapi_userinfo scope and carries the state wpc.
        assertEquals(SendAuth.TYPE, sent.getIntExtra("type", 0));
        assertEquals("snsapi_userinfo", sent.getStringExtra("scope"));
        assertEquals("wpc", sent.getStringExtra("state"));

        // The entry activity finishes after handling the reply and passes the code on to the game.
        assertTrue(reply(SendAuth.TYPE, BaseResp.ErrCode.ERR_OK, "wx-code").isFinishing());
        assertTrue(game.printed("WeiChat.loginResult(true, wx-code)"));
    }

    @Test
    public void aDeniedOrCancelledLoginFailsWithAToastAndAShareReplyJustFinishes() {
        // A denied login and a cancelled login each show the same toast and send a false result
        // with an empty code, giving two of each.
        assertTrue(reply(SendAuth.TYPE, BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
        assertTrue(reply(SendAuth.TYPE, BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
        assertEquals(2, game.count("WeiChat.loginResult(false, )"));

        // A share reply only finishes: the toast count stays at two and no login result is sent.
        assertTrue(reply(SendMessageToWX.TYPE, BaseResp.ErrCode.ERR_OK, null).isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(game.printed("WeiChat.loginResult(true, )"));
    }

    @Test
    public void sharesGoToWeChatWithThumbnailsAndNothingGoesWithoutWeChat() throws Exception {
        PlatformAndroid platform = PlatformAndroid.getInstance();
        // Without WeChat installed, a share starts no activity at all.
        assertFalse(platform.isWxInstall());
        platform.shareWithWx(0, "Join", "my table", "assets/share_icon.png", "http://localhost/invite");
        assertNull(shadowOf(activity).getNextStartedActivity());

        installWeChat();
        assertTrue(platform.isWxInstall());
        // Scene 1 is passed through as the scene extra, and the thumbnail is read from the asset
        // path.
        platform.shareWithWx(1, "Join", "my table", "assets/share_icon.png", "http://localhost/invite");
        Intent link = sentToWeChat();
        assertEquals(1, link.getIntExtra("scene", -1));
        assertEquals("Join", link.getStringExtra("title"));
        assertEquals("http://localhost/invite", link.getStringExtra("webpageUrl"));
        assertTrue(link.getByteArrayExtra("thumbData").length > 0);

        // The image share needs a real file, so an asset is copied in and used as both the picture
        // and its thumbnail.
        File image = new File(activity.getFilesDir(), "hand.png");
        try (InputStream in = activity.getAssets().open("share_icon.png")) {
            Files.copy(in, image.toPath());
        }
        platform.ShareImageToWx(0, "My hand", "a flush", image.getPath(), image.getPath());
        Intent picture = sentToWeChat();
        assertEquals("My hand", picture.getStringExtra("title"));
        assertTrue(picture.getByteArrayExtra("imageData").length > 0);
        assertTrue(picture.getByteArrayExtra("thumbData").length > 0);
    }
}
