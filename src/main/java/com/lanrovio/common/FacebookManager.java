/*
 * Wraps Facebook SDK login and sharing in a lazily created singleton that the game's native side
 * drives. setUp stores the activity, runs native initialisation and creates the CallbackManager.
 * login registers a callback on that manager and starts the permission request; BaseActivity
 * forwards activity results to the manager so the callback fires, and outcomes reach native code
 * through loginResult. The scene-type overloads use the stored activity to pick between the
 * Facebook share dialog (0) and the Messenger dialog (1), and any other value returns false.
 */
package com.lanrovio.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;

public class FacebookManager {
    /**
     * Activity saved by setUp; login and the scene-type overloads use it, so setUp must run before
     * them.
     */
    private Activity mContex;
    /**
     * Scene codes accepted by the int overloads: 0 targets the Facebook share dialog, 1 the
     * Messenger dialog.
     */
    public static final int FB_SHARE_SCNE_FB = 0;
    public static final int FB_SHARE_SCEBE_MSG = 1;

    /**
     * Created on the first getsInstance call and reused afterwards.
     */
    static FacebookManager sInstance = null;

    private FacebookManager() {

    }

    public void setUp(Activity act) {
        mContex = act;
        nativeInit();
        // getCallbackManager returns null until this line has run.
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Implemented in native code; receives true with the access token on success, or false with an
     * empty string on cancel or error.
     */
    public native void loginResult(boolean sucess, String tokenString);

    public native void nativeInit();

    public static FacebookManager getsInstance() {
        if (sInstance == null) {
            sInstance = new FacebookManager();
        }
        return sInstance;
    }

    public boolean sharePhotoToFacebook(String imgPath, Activity act) {
        // The image file is decoded into a Bitmap and wrapped as single-photo content; canShow
        // decides whether the dialog can present that content.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        ShareDialog shareDialog = new ShareDialog(act);
        if (shareDialog.canShow(content)) {
            shareDialog.show(content);
            bitmap.recycle();
            return true;
        } else {
            return false;
        }
    }

    public boolean sharePhotoToFBMessager(String imgPath, Activity act) {
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        // Messenger availability is checked by content class, not by the built content object.
        if (MessageDialog.canShow(SharePhotoContent.class)) {
            MessageDialog.show(act, content);
            bitmap.recycle();
            return true;
        } else
            return false;
    }

    public boolean shareLinkToFB(String title, String content, String url, Activity activity) {
        // Builds link content from the URL, title and description; the URL string goes through
        // Uri.parse.
        ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setContentTitle(title)
                .setContentDescription(content).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        if (shareDialog.canShow(linkContent)) {
            shareDialog.show(linkContent);
            return true;
        } else
            return false;
    }

    public boolean shareLinkToFBMessager(String title, String content, String url, Activity activity) {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setContentTitle(title)
                .setContentDescription(content).build();
        if (MessageDialog.canShow(ShareLinkContent.class)) {
            MessageDialog.show(activity, shareLinkContent);
            return true;
        } else
            return false;
    }

    /**
     * Availability is probed with an empty link content, so the result says whether the share
     * dialog can show link content at all, not any particular link.
     */
    public boolean isFbInstall(Activity activity) {
        ShareDialog shareDialog = new ShareDialog(activity);
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().build();
        return shareDialog.canShow(shareLinkContent);
    }

    public boolean isFbMessagerInstall(Activity activity) {
        return MessageDialog.canShow(ShareLinkContent.class);
    }

    /**
     * fb login
     */

    private CallbackManager callbackManager;

    /**
     * The callback is registered before the login request, so the result that BaseActivity
     * forwards to the callback manager finds it.
     */
    public void login() {
        //回调数据
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Success is posted to the Cocos2d-x GL thread through runOnGLThread,
                        // while cancel and error call loginResult directly on the calling thread.
                        Cocos2dxHelper.runOnGLThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(getClass().getName(), "facebook login success");
                                        loginResult(true, loginResult.getAccessToken().getToken());
                                    }
                                }
                        );

                    }

                    @Override
                    public void onCancel() {
                        Log.e(getClass().getName(), "facebook login canceled");
                        loginResult(false, "");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e(getClass().getName(), "facebook login err exception" + error.getMessage());
                        loginResult(false, "");
                    }

                });
        //跳转
        LoginManager.getInstance().logInWithReadPermissions(mContex, Arrays.asList("public_profile", "email", "user_friends"));

    }


    /**
     * Routes a link share by scene type; for example, fbSceneType 1 calls shareLinkToFBMessager
     * with the stored activity, and 2 returns false without showing anything.
     */
    public boolean shareLinkToFB(int fbSceneType, String title, String content, String url) {
        if (fbSceneType == FB_SHARE_SCNE_FB) {
            return getsInstance().shareLinkToFB(title, content, url, mContex);
        } else if (fbSceneType == FB_SHARE_SCEBE_MSG) {
            return getsInstance().shareLinkToFBMessager(title, content, url, mContex);
        } else {
            return false;
        }
    }

    /**
     * Routes a photo share the same way; unknown scene types return false.
     */
    public boolean sharePhotoToFb(int fbSceneType, String photoPath) {
        if (fbSceneType == FB_SHARE_SCNE_FB) {
            return getsInstance().sharePhotoToFacebook(photoPath, mContex);
        } else if (fbSceneType == FB_SHARE_SCEBE_MSG) {
            return getsInstance().sharePhotoToFBMessager(photoPath, mContex);
        } else {
            return false;
        }
    }

    /**
     * Reports whether the dialog for the given scene can show link content; unknown scene types
     * report false.
     */
    public boolean isFbInstall(int fbSceneType) {
        if (fbSceneType == FB_SHARE_SCNE_FB) {
            return getsInstance().isFbInstall(mContex);
        } else if (fbSceneType == FB_SHARE_SCEBE_MSG) {
            return getsInstance().isFbMessagerInstall(mContex);
        } else {
            return false;
        }
    }

    /**
     * BaseActivity.onActivityResult forwards results here; the value is null until setUp has run.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }
}
