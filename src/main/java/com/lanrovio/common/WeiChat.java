/*
 * Wraps the WeChat SDK for sign-in, link sharing and image sharing through one lazily created
 * instance. setUp must run before the other methods, since it stores the Activity and creates and
 * registers the SDK API object under AppConfig.APP_ID. login and both share methods send requests
 * through that object and return before any answer arrives. loginResult is declared as the native
 * hook for the sign-in outcome.
 */
package com.lanrovio.common;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weltedex.texaspoker.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WeiChat {
    private Activity mContex;
    private IWXAPI wxApi;
    private static WeiChat mInstance = null;

    private WeiChat() {

    }

    public static WeiChat getInstance() {
        if (mInstance == null) {
            mInstance = new WeiChat();
        }
        return mInstance;
    }

    /**
     * Registers with the SDK before native initialisation; wxApi is null until this runs.
     */
    public void setUp(Activity act) {
        this.mContex = act;
        registWx();
        nativeInit();
    }

    private void registWx() {
        this.wxApi = WXAPIFactory.createWXAPI(this.mContex, AppConfig.APP_ID, true);
        this.wxApi.registerApp(AppConfig.APP_ID);
    }

    /**
     * Sends an authorization request with scope snsapi_userinfo from the UI thread, carrying a
     * fixed state value.
     */
    public void login() {
        this.mContex.runOnUiThread(new Runnable() {
            public void run() {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wpc";
                WeiChat.this.wxApi.sendReq(req);
            }
        });
    }

    public IWXAPI getWxApi() {
        return this.wxApi;
    }

    /**
     * thumbUrl is an asset path with an optional assets/ prefix, so assets/share/icon.png opens
     * share/icon.png from the APK assets.
     */
    public void shareLink(int shareSene, String title, String description, String thumbUrl, String linkUrl) {
        try {
            // 设置缩略图
            String thumbName = thumbUrl.replace("assets/","");
            AssetManager am = this.mContex.getAssets();
            InputStream is = am.open(thumbName);
            Bitmap thumb = BitmapFactory.decodeStream(is);
            is.close();
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = linkUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            msg.setThumbImage(thumb);
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The millisecond time makes each transaction string distinct.
            req.transaction = "depu" + System.currentTimeMillis();
            req.message = msg;
            req.scene = shareSene;
            this.wxApi.sendReq(req);
        } catch (IOException e) {

            // If the asset cannot be opened, nothing is sent.
            e.printStackTrace();
        }
    }

    public void shareImg(int wxShareScene, String title, String content, String imagePath, String thumbPath) {
        Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // Scale factor that brings the thumbnail to an area of about 30 x 500 = 15000 pixels with
        // its aspect kept: a 300 x 200 image gives sqrt(15000 / 60000) = 0.5, so 150 x 100.
        // Smaller images get a factor above 1 and are enlarged.
        double maxSize = Math.sqrt((double)(30 * 500) / height / width);
        Log.d("ShareImageToWx", "scale = " + maxSize);
        int newWidth = (int)(bmp.getWidth() * maxSize);
        int newHeight = (int)(bmp.getHeight() * maxSize);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = content;
        msg.setThumbImage(thumbBmp);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // JPEG at quality 100 into memory; those bytes become the message's thumbData.
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, os);

        bmp.recycle();

        msg.thumbData = os.toByteArray();

        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The full image becomes the message's media object.
        Bitmap imgBmp = BitmapFactory.decodeFile(imagePath);
        WXImageObject imgObj = new WXImageObject(imgBmp);
        imgBmp.recycle();
        msg.mediaObject = imgObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.transaction = "depu" + "_" + System.currentTimeMillis();
        req.scene =wxShareScene;
        this.wxApi.sendReq(req);
    }

    public boolean isWxInstall() {
        return wxApi.isWXAppInstalled();
    }

    public native void loginResult(boolean isResult, String code);

    public native void nativeInit();
}
