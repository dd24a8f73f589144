/*
 * Bridges native code to Android features through one shared instance: store page, microphone
 * recording, SMS, purchases, photo capture, crop and save, WeChat and Facebook sharing, and
 * version and device id. setUp must run first, because it stores the Activity that most methods
 * use and routes purchase results to nativePaymentEnd. The photo flow spans several calls.
 * toTakePhoto or selectBorastLogoImg store the target path, size and result kind, then offer
 * camera or gallery, and the choice checks permissions and launches that activity. startPhotoZoom
 * requests a square crop into a fixed file, and saveBitMap, which needs that file, scales it,
 * writes a JPEG and reports the path through one of two native callbacks.
 */
package com.lanrovio.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.weltedex.texaspoker.R;
import com.lanrovio.common.iab.InAppBilling;
import com.lanrovio.common.iab.gp.GPPurchase;
import com.lanrovio.common.utils.MIUIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class PlatformAndroid {
    /**
     * Activity stored by setUp; nearly every method reads it, so setUp has to come before them.
     */
    private Activity mContex = null;
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and
     * never null.
     */
    private static PlatformAndroid instance = new PlatformAndroid();
    /**
     * Non-null only between a successful startRecordVoide and endRecordVoide; while it is set, a
     * second start opens no other recorder.
     */
    private YCAudioRecoder mRecorder;
    /**
     * Request codes for startActivityForResult; the Activity's result handler tells the photo
     * steps apart by these values, so they must stay distinct from each other.
     */
    public static final int  ACTIVITY_REQUEST_TAG_CAPTURE_PHOTO = 1; //拍照
    public static final int  ACTIVITY_REQUEST_TAG_CHOOSE_PHOTO = 2; //从相册拾取
    public static final int  ACTIVITY_REQUEST_TAG_PHOTO_ZOOM = 3; //缩放图片
    public static final int  ACTIVITY_REQUEST_TAG_PAYMENT = 4;//支付
    /**
     * Camera output file name, placed in the public DCIM directory by contineCarmera.
     */
    public static final String  CAPTURE_PHOTO_TEMP_NAME = "yc_temp.png";
    /**
     * Destination of the final JPEG written by saveBitMap: toTakePhoto sets it to the caller's
     * path, selectBorastLogoImg to a fixed file in the app's private files directory.
     */
    public String savePhotoDFilePath;
    public static final String  BROADT_IMG_RESULT_FILE = "borast_result.jpg";
    /**
     * Permission request codes, 221 for the camera route and 222 for the gallery route, so a
     * permission result can be matched to its route.
     */
    public static final int ACTIEIY_REQUEST_TAG_TAKE_PHOTO_CARMERA = 221;
    public static final int ACTIEIY_REQUEST_TAG_TAKE_PHOTO_LIB = 222;
    /**
     * Target size in pixels for both the crop request and the final scaling; kept as floats but
     * cast to int wherever used, 200 x 200 by default and after toTakePhoto.
     */
    private float imgWidth = 200;
    private float imageHeight = 200;
    /**
     * Crop output location, set by startPhotoZoom and read by saveBitMap, so saveBitMap needs a
     * prior startPhotoZoom.
     */
    private Uri uritempFile;
    /**
     * Picks the callback in saveBitMap: true calls nativeSelectBroastImgResult, false calls
     * nativeTakePhotoResult.
     */
    boolean mbSelectBroastImg = false;
    boolean m_bRecordPermssionGranted = false;
    /**
     * Private so the static instance stays the only one.
     */
    private PlatformAndroid()
    {
    }

    public static PlatformAndroid getInstance()
    {
        return  instance;
    }

    /**
     * Call once with the host Activity: it stores the Activity, runs native initialisation, then
     * routes purchase results into _purchaseListener.
     */
    public void setUp(Activity contex)
    {
        this.mContex = contex;
        nativeInit();
        GPPurchase.getsInstance().setPurchaseListener(_purchaseListener);
    }

    //android 公共底层方法
    //start-------------------
    public void UpdateApp()
    {
       String pakcageName =  mContex.getApplication().getPackageName();
       String url = "market://details?id=" + pakcageName;
       Intent i = new Intent(Intent.ACTION_VIEW);
       i.setData(Uri.parse(url));
       mContex.startActivity(i);
    }
    public void startRecordVoide(String flleName)
    {
        Log.d("startRecordVoide","录音开始");
        // Without RECORD_AUDIO granted it only asks for it with request code 1 and returns;
        // nothing is recorded, so the caller must call again after the grant.
        int permission = ContextCompat.checkSelfPermission(mContex,
                Manifest.permission.RECORD_AUDIO);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mContex,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        }
        else {

            // On MIUI from KitKat up it also checks the recording app-op and returns without
            // recording when that op is MODE_IGNORED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MIUIUtils.isMIUI()) {
                AppOpsManager manager = (AppOpsManager) mContex.getSystemService(Context.APP_OPS_SERVICE);
                @SuppressLint("WrongConstant") int result = manager.checkOp(manager.OPSTR_RECORD_AUDIO, android.os.Process.myUid(), mContex.getPackageName());
                if(result == AppOpsManager.MODE_IGNORED) {
                    return;
                }
            }

            Log.d("startRecordVoide1", "录音开始");
            // Starts only when no recorder exists, so a repeated start before endRecordVoide is
            // ignored and the first file name stays in use.
            if (null == mRecorder) {
                mRecorder = new YCAudioRecoder();
                mRecorder.initRecoder();
                mRecorder.startRecored(flleName);
            }
        }
    }

    public void endRecordVoide()
    {
        Log.d("endRecordVoide","录音结束");
        // Stops and releases any recorder, then drops it so the next start builds a fresh one,
        // since a released AudioRecord cannot be started again.
        if(null != mRecorder) {
            mRecorder.stopRecord();
        }
        mRecorder = null;
    }

    public void sendSMS(String num,String text)
    {
        // Opens the SMS composer addressed to num with the body prefilled; the user still has to
        // send it.
        Uri smsToUri = Uri.parse("smsto:" + num);
        Intent mIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );
        mIntent.putExtra("sms_body", text);
        mContex.startActivityForResult( mIntent, 1);
    }

    boolean isRecordering = false;
    /**
     * Both outcomes call nativePaymentEnd with the product id and an empty order id; the failure's
     * error code is not passed on.
     */
    InAppBilling.IPurchaseListener _purchaseListener = new InAppBilling.IPurchaseListener() {

        @Override
        public void purchaseSuccessed(String pruductId) {
           nativePaymentEnd(pruductId, "");
        }

        @Override
        public void purchaseFailed(String pruductId, int errrorCode) {
            nativePaymentEnd(pruductId, "");
        }
    };
    /**
     * Starts a purchase of productId tagged with orderId; the outcome arrives later through
     * _purchaseListener, not as a return value.
     */
    public void buyWithId(String productId,String orderId,String webServer)
    {
         GPPurchase.getsInstance().purchase(productId,orderId);
        Log.e(getClass().getName(),"productId:" + productId);
    }
    private void popBuyWindow(String orderResuq)
    {
        LayoutInflater mLayoutInflater= (LayoutInflater) mContex.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the payment layout, loads orderResuq as a URL in its WebView and shows it in a
        // popup anchored to the window's decor view.
        View contentView = mLayoutInflater.inflate(R.layout.payment_layout,null,true);
        ViewGroup rootview = (ViewGroup) mContex.getWindow().getDecorView();
         WebView wv = contentView.findViewById(R.id.paymentwebView);
        wv.loadUrl(orderResuq);
        PopupWindow popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.showAsDropDown(rootview);
    }

    /**
     * Sets up the avatar flow: the result goes to filePath at 200 x 200 and comes back through
     * nativeTakePhotoResult. The choice dialog is built in a Runnable on the UI thread, where
     * dialogs must be shown.
     */
    public void toTakePhoto(String filePath)
    {
        savePhotoDFilePath = filePath;
        mbSelectBroastImg = false;
        this.imgWidth = 200;
        this.imageHeight = 200;

        mContex.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
                builder.setTitle("");

                String[] photoSources = new String[] {nativeGetTextById("platform_picture_form_camera"), //相机
                        nativeGetTextById("platform_picture_form_album")  }; // 相册
                builder.setItems(photoSources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into photoSources: 0 is the camera, 1 the album.
                        switch (which) {
                            case 0:
                               choseHeadImageFromCameraCapture();
                                break;
                            case 1:
                                choseHeadImageFromGallery();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            }
        });
    }
    /**
     * Same dialog as toTakePhoto, but the result goes to borast_result.jpg in the app files
     * directory at the given size and back through nativeSelectBroastImgResult; for example 300
     * and 150 give a crop request and final image of 300 x 150.
     */
    public void selectBorastLogoImg( int width,int height)
    {
        savePhotoDFilePath = mContex.getFilesDir() + File.separator +  BROADT_IMG_RESULT_FILE;
        imgWidth = width;
        imageHeight = height;
        mbSelectBroastImg = true;
        mContex.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContex);
                builder.setTitle("");
                String[] photoSources = new String[] {nativeGetTextById("platform_picture_form_camera"), //相机
                        nativeGetTextById("platform_picture_form_album")}; // 相册
                builder.setItems(photoSources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choseHeadImageFromCameraCapture();
                                break;
                            case 1:
                                choseHeadImageFromGallery();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Launches the camera with its output set to DCIM/yc_temp.png under request code 1; when
     * external storage is not mounted it does nothing, so no result arrives.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void contineCarmera() {
        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断SD卡是否读取
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File file = new File(path,CAPTURE_PHOTO_TEMP_NAME);// 获取源文件
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            mContex.startActivityForResult(intent, ACTIVITY_REQUEST_TAG_CAPTURE_PHOTO);// 用户点击了从照相机获取
        }
    }

    public void ShareImageToWx(int wxShareScene, String title, String content, String imagePath, String thumbPath) {
        WeiChat.getInstance().shareImg(wxShareScene, title, content, imagePath, thumbPath);
    }

    public void downloadApkFile(String url)
    {
        UpdateApp();
    }

    //安装apk
    private void installAndOpenApk(File file) {
        Log.e("OpenFile", file.getName());
        // Hands the APK to the system installer as a new task, then finishes the host Activity.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);// 设置意图动作为查看文件
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContex.startActivity(intent);
        mContex.finish();
    }
    /**
     * Returns versionName prefixed with V, so 1.4.2 becomes V1.4.2.
     */
    public String getVersionName()
    {

        // 获取packagemanager的实例
        PackageManager packageManager = mContex.getPackageManager();
// getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(mContex.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = packInfo.versionName;
        return "V" + version;
    }

    public String getDeviceID()
    {
        // Returns an id made once per install: the first call stores a random UUID under devicesId
        // in the ycplatform preferences, and later calls read it back until the app's data is
        // cleared.
        SharedPreferences preferences = mContex.getSharedPreferences("ycplatform", Context.MODE_PRIVATE);
        String devicesId = preferences.getString("devicesId","");
        if ( "".equals(devicesId) || devicesId == null)
        {
            UUID uuid = UUID.randomUUID();
            devicesId = uuid.toString();
            preferences.edit().putString("devicesId",devicesId).apply();
        }
        return devicesId;
    }

    public void shareWithWx(int wxShareScene,String title,String content,String ImagePath,String Url)
    {
        WeiChat.getInstance().shareLink(wxShareScene, title, content, ImagePath, Url);
    }

    /**
     * Only the two FacebookManager scene constants lead to a share; any other enumType returns
     * false without sharing.
     */
    public boolean shareLinkToFB(int enumType,String title, String content, String url)
    {
        //enumtype 0 fb 1 fbMessger
        if(FacebookManager.FB_SHARE_SCNE_FB == enumType) {
            return FacebookManager.getsInstance().shareLinkToFB(title, content, url, mContex);
        }
        else if(FacebookManager.FB_SHARE_SCEBE_MSG == enumType) {
            return FacebookManager.getsInstance().shareLinkToFBMessager(title, content, url, mContex);
        }
        return false;
    }

    //type :分享图片到fb 或者 fbMessger  0 fb 1 fbMessger
    public boolean sharePhotoToFb(int type,String imagePath)
    {
        // Same dispatch as shareLinkToFB: an unknown type returns false.
        if(FacebookManager.FB_SHARE_SCNE_FB == type)
            return FacebookManager.getsInstance().sharePhotoToFacebook(imagePath, mContex);
        else if(FacebookManager.FB_SHARE_SCEBE_MSG == type)
            return  FacebookManager.getsInstance().sharePhotoToFBMessager(imagePath, mContex);
        return false;
    }

    //type: 0 fb 1 fbMessger
    public boolean isFbInstall(int type)
    {
        if(type == FacebookManager.FB_SHARE_SCNE_FB)
        {
          return  FacebookManager.getsInstance().isFbInstall(mContex);
        }
        else  if(FacebookManager.FB_SHARE_SCEBE_MSG == type)
            return  FacebookManager.getsInstance().isFbMessagerInstall(mContex);
        return false;
    }

    public boolean isWxInstall() {
        return  WeiChat.getInstance().isWxInstall();
    }

    //os call fun
    private native void  nativeInit();
    public native void nativeDestory();
    /**
     * Returns text for a key from native code; used for the camera and album labels in the photo
     * dialogs.
     */
    public native String nativeGetTextById(String id);
    public native void  nativeTakePhotoResult(String filePath);//拍照 or 选择头像完成
    public native void  nativeSelectBroastImgResult(String filePath);
    public native void nativePaymentEnd(String productId,String orderId);//支付结果
    public native String nativeGetWebServerAddress();
    //end---------------

    //保存截图
    public void saveBitMap()
    {
        // Reads the crop output from uritempFile; if opening or decoding fails it returns without
        // any native callback.
        Bitmap b = null;
        try {
            InputStream in = mContex.getContentResolver().openInputStream(uritempFile);
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            Log.e(this.getClass().getName(),e.getMessage());
        }
        if (null == b)
        {
            return;
        }

        // Scales to the target size without keeping aspect, e.g. a 480 x 480 crop with defaults
        // becomes 200 x 200, and frees the source bitmap at once.
        Bitmap bitmap =  Bitmap.createScaledBitmap(b,(int)imgWidth,(int)imageHeight,true);
        b.recycle();
        b = null;
        File file = new File( this.savePhotoDFilePath);
        // Removes any old file at the target before writing.
        if( file.exists())
        {
            file.delete();
        }
        if (null != bitmap)
        {
            try {
                FileOutputStream out = new FileOutputStream(savePhotoDFilePath);
                // JPEG at quality 60; the native callback fires only after the stream is closed,
                // so the file is complete when native code reads it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
                out.close();
                bitmap.recycle();
                bitmap = null;

                if  (mbSelectBroastImg)
                {
                    nativeSelectBroastImgResult(savePhotoDFilePath);
                }
                else
                {
                    nativeTakePhotoResult(savePhotoDFilePath);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks a crop activity for a 1:1 selection with output at the target size, written to
     * small.jpg at the external storage root; that Uri is kept in uritempFile for saveBitMap and
     * the result comes back under request code 3.
     */
    public void  startPhotoZoom(Uri uri)
    {
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(uri, "image/*");
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", (int) imgWidth);
        i.putExtra("outputY", (int) imageHeight);
        uritempFile = Uri.parse("file://" + "/" + Environment.getExternalStorageDirectory().getPath() + "/" + "small.jpg");
        i.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        mContex.startActivityForResult(i, ACTIVITY_REQUEST_TAG_PHOTO_ZOOM);
    }

    /**
     * Opens the image picker on external media under request code 2; does nothing when storage is
     * not mounted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void continuePhotoFromLib() {
        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断SD卡是否挂载
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            mContex.startActivityForResult(intent, ACTIVITY_REQUEST_TAG_CHOOSE_PHOTO);

        }
    }

    /**
     * Needs CAMERA and WRITE_EXTERNAL_STORAGE; any missing one is requested with code 221, and the
     * camera opens only when both were already granted at the time of this call.
     */
    private void choseHeadImageFromCameraCapture() {

        int permiccsion = ContextCompat.checkSelfPermission(mContex,Manifest.permission.CAMERA);
        if ( permiccsion != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mContex,
                    new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ACTIEIY_REQUEST_TAG_TAKE_PHOTO_CARMERA);
        }

        int permiccsion1 = ContextCompat.checkSelfPermission(mContex,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permiccsion1 != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mContex,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ACTIEIY_REQUEST_TAG_TAKE_PHOTO_CARMERA);
        }

        if( permiccsion == PackageManager.PERMISSION_GRANTED && permiccsion1 == PackageManager.PERMISSION_GRANTED )
        {
            contineCarmera();
        }
    }

    /**
     * Needs only WRITE_EXTERNAL_STORAGE: asks for it with code 222 when missing, otherwise opens
     * the gallery.
     */
    private void choseHeadImageFromGallery() {
        int permiccsion1 = ContextCompat.checkSelfPermission(mContex,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permiccsion1 != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mContex,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ACTIEIY_REQUEST_TAG_TAKE_PHOTO_LIB);
        } else {
            continuePhotoFromLib();
        }
    }


}
