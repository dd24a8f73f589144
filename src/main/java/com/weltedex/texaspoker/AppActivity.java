/*
 * Main game activity: it starts TalkingData analytics, logs the signing-key hash, and builds a
 * ResizeLayout content view that holds the Agora video view under the Cocos frame layout, with the
 * screen kept on. It also routes runtime-permission results. The Agora broadcast codes form a
 * chain of requests that ends in onPerssionGrandResult, and the two photo codes resume the
 * PlatformAndroid camera or photo-library flow.
 */
package com.weltedex.texaspoker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tendcloud.tenddata.TalkingDataGA;
import com.lanrovio.common.AgoraPlugin;
import com.lanrovio.common.BaseActivity;
import com.lanrovio.common.PlatformAndroid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.cocos2dx.lib.ResizeLayout;

public class AppActivity extends BaseActivity {

    private AgoraPlugin agoraPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Analytics is set up before super.onCreate, with "play.google.com" as the channel name.
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", "play.google.com");
        super.onCreate(savedInstanceState);
        this.printHashKey(this);
        agoraPlugin = AgoraPlugin.getInstance();
        ResizeLayout viewGroup = new ResizeLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        viewGroup.setLayoutParams(params);
        setContentView(viewGroup);
        // init adds the video view to viewGroup before mFrameLayout is added below, so the
        // inherited frame layout is drawn on top of the video.
        agoraPlugin.init(this, viewGroup, "YOUR_AGORA_APP_ID");
        ViewGroup.LayoutParams  framelayout_params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewGroup.addView(mFrameLayout, framelayout_params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    //保持屏幕不锁屏
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(getClass().getName(),  "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // Example on a fresh install: code 2 (audio) granted, checkPermission then asks for the
        // camera; code 3 granted, storage is asked for; code 4 granted,
        // onPerssionGrandResult(true) starts the broadcast. A denial at any step reports false.
        switch (requestCode) {
            case AgoraPlugin.PERMISSION_REQ_ID_RECORD_AUDIO:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // When checkPermission finds another permission missing, it returns false
                    // after firing the next request, so nothing is reported until that request is
                    // answered.
                    if (agoraPlugin.checkPermission()) {
                        agoraPlugin.onPerssionGrandResult(true);
                    }
                }else{
                    agoraPlugin.onPerssionGrandResult(false);
                }
                break;
            case AgoraPlugin.PERMISSION_REQ_ID_CAMERA: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Only storage is left to check here, because audio and camera have already
                    // been granted by this point in the chain.
                    if (agoraPlugin.selfcheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AgoraPlugin.PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE)) {
                        agoraPlugin.onPerssionGrandResult(true);
                    }
                }else{
                    agoraPlugin.onPerssionGrandResult(false);
                }
                break;
            }
            case AgoraPlugin.PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    agoraPlugin.onPerssionGrandResult(true);
                }else{
                    agoraPlugin.onPerssionGrandResult(false);
                }
                break;
            }
            // The camera flow needs both camera and storage; if either is still missing, or the
            // request was denied, nothing continues and nothing is reported.
            case PlatformAndroid.ACTIEIY_REQUEST_TAG_TAKE_PHOTO_CARMERA:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA);
                    int hasWritePermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                        PlatformAndroid.getInstance().contineCarmera();
                    } else {
                        return;
                    }

                }
                break;
            }
            // The photo-library flow continues as soon as the first requested permission is
            // granted; a denial is ignored.
            case PlatformAndroid.ACTIEIY_REQUEST_TAG_TAKE_PHOTO_LIB:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PlatformAndroid.getInstance().continuePhotoFromLib();
                }
                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalkingDataGA.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        TalkingDataGA.onPause(this);
    }

    /**
     * For each signing certificate, logs the Base64 text of its SHA digest; Base64.DEFAULT adds a
     * trailing newline to each hash.
     */
    public void printHashKey(Context pContext) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i("wpc", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("wpc", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("wpc", "printHashKey()", e);
        }
    }
}
