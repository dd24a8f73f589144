/*
 * Hosts the Cocos2d-x game activity and connects the platform helpers to it. onCreate hands the
 * activity to each singleton helper and sets up in-app purchase with the app's public key.
 * onActivityResult forwards results to the Facebook callback manager and the purchase handler,
 * then dispatches photo and payment request codes back into PlatformAndroid, and onDestroy logs
 * the Facebook session out. Camera and gallery results both go to startPhotoZoom, and the
 * PHOTO_ZOOM result calls saveBitMap.
 */
package com.lanrovio.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.weltedex.texaspoker.AppConfig;
import com.lanrovio.common.iab.gp.GPPurchase;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseActivity extends Cocos2dxActivity {

    private ApkDownloadBroadcastRecevier recevier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformAndroid.getInstance().setUp(this);
        WeiChat.getInstance().setUp(this);
        // FacebookManager.setUp creates the callback manager that onActivityResult calls below, so
        // it has to run here before any result arrives.
        FacebookManager.getsInstance().setUp(this);
        AdressbookManager.getInstance().setUp(this);
        GPPurchase.getsInstance().setup(this, AppConfig.PUBLIC_KEY);
        setStatusBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the Facebook and purchase handlers, whatever its request code and
        // even when cancelled; only the request-code branches below require a non-cancelled
        // result.
        FacebookManager.getsInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        GPPurchase.getsInstance().handPurchaseReslut(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == PlatformAndroid.ACTIVITY_REQUEST_TAG_CAPTURE_PHOTO) {//照相机
                // The camera picture is read back from a fixed file in the public DCIM directory,
                // which needs mounted external storage; otherwise a short toast is shown and
                // nothing is cropped.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yc_temp.png");
                    PlatformAndroid.getInstance().startPhotoZoom(Uri.fromFile(tempFile));
                } else {
                    Toast.makeText(getApplicationContext(), "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == PlatformAndroid.ACTIVITY_REQUEST_TAG_CHOOSE_PHOTO) {//相册
                // A gallery pick supplies the chosen image's Uri in the result data.
                PlatformAndroid.getInstance().startPhotoZoom(data.getData());
            } else if (requestCode == PlatformAndroid.ACTIVITY_REQUEST_TAG_PHOTO_ZOOM) {//裁剪
                PlatformAndroid.getInstance().saveBitMap();
            } else if (requestCode == PlatformAndroid.ACTIVITY_REQUEST_TAG_PAYMENT) {//支付
                // Empty strings are passed to nativePaymentEnd when the result has no Intent;
                // PaymentActivity's Back-key path returns a "bundle" with both keys.
                String skuId = "";
                String orderId = "";
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("bundle");
                    skuId = bundle.getString("skuId");
                    orderId = bundle.getString("orderId");
                }
                PlatformAndroid.getInstance().nativePaymentEnd(skuId,orderId);
            }
        }
    }

    private void setStatusBar() {
        // The translucent-status flag is applied only from API 19 (KITKAT); older devices keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Facebook session is logged out when the activity is destroyed, so the next login
        // starts from a logged-out state.
        LoginManager.getInstance().logOut();
    }
}
