/*
 * Robolectric tests of the device jobs the platform singleton runs for the game: picking and
 * cropping a photo, recording voice, SMS and store links, the version and device id, web payment,
 * reading contacts, and opening a finished download. Helpers play the other apps: choose taps the
 * photo dialog, grant answers a permission request, crop writes a picture as the crop app would,
 * and Phone serves contacts and media calls. Results are checked through the intents the activity
 * started and the lines the GameOutput rule captured.
 */
package com.lanrovio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.weltedex.texaspoker.AppActivity;
import com.weltedex.texaspoker.GameOutput;
import com.weltedex.texaspoker.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    @Rule
    public GameOutput game = new GameOutput();

    private AppActivity activity;
    private ShadowActivity shadow;
    private final PlatformAndroid platform = PlatformAndroid.getInstance();

    @Before
    public void start() {
        // Set before the activity is built, so anything checked at start-up already sees mounted
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    /** Picks a choice of the photo dialog, which shows the game's two texts. */
    private void choose(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the camera and item 1 the album, and the tests rely on that order.
        assertArrayEquals(new CharSequence[] {"platform_picture_form_camera", "platform_picture_form_album"},
                shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(which);
    }

    /** Android's answer to the permission request with this code, made instead of going on: granted. */
    private void grant(int requestCode, String... permissions) {
        // Fails if the platform asked with another request code, which catches permission requests
        // made in the wrong order.
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // Robolectric records the system's permission screen as a started activity; this loop
        // empties those entries so the next read sees what the platform starts after the grant.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
        // Every permission is answered as granted, in the order it was passed.
        int[] results = new int[permissions.length];
        Arrays.fill(results, GRANTED);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /** Plays the crop app: writes a picture where it was asked to and answers OK. */
    private void crop(Intent picked) throws Exception {
        // The crop request must carry the picked or captured Uri as its data and an output Uri for
        // the picture.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked.getData(), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // A 640x480 JPEG is written at the output path, so the later size checks prove that
            // the platform rescales it.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the platform has to read the picture back from its own
        // output path.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    /**
     * Decodes only the header, so the size is checked without loading pixels; comparing one string
     * shows both numbers when it fails.
     */
    private static void assertJpeg(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void avatarFromTheCameraAsksForPermissionsThenIsCroppedTo200x200() throws Exception {
        // Registered under the media authority only for the camera path, so any media provider
        // call made there reaches Phone.
        Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);
        String path = new File(activity.getFilesDir(), "head.jpg").getPath();
        platform.toTakePhoto(path);
        choose(0);
        // The camera needs CAMERA and WRITE_EXTERNAL_STORAGE under the camera request code, while
        // the album asks only for storage.
        grant(PlatformAndroid.ACTIEIY_REQUEST_TAG_TAKE_PHOTO_CARMERA, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
        assertEquals(PlatformAndroid.ACTIVITY_REQUEST_TAG_CAPTURE_PHOTO, capture.requestCode);
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write yc_temp.png in the public DCIM folder, and that file's Uri
        // is what the crop must receive.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yc_temp.png"),
                new File(photo.getPath()));
        // An OK result with no data: the platform goes on from the file it named, not from any
        // returned data.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop(new Intent().setData(photo));

        // The 640x480 crop ends up as a 200x200 JPEG at the path passed to toTakePhoto, and that
        // same path is reported to the game.
        assertTrue(game.printed("nativeTakePhotoResult(" + path + ")"));
        assertJpeg(path, 200, 200);
    }

    @Test
    public void broadcastLogoFromTheAlbumIsCroppedToTheGivenSize() throws Exception {
        // The width and height passed here become the size of the final logo, 320x180 in this
        // test.
        platform.selectBorastLogoImg(320, 180);
        choose(1);
        grant(PlatformAndroid.ACTIEIY_REQUEST_TAG_TAKE_PHOTO_LIB, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(PlatformAndroid.ACTIVITY_REQUEST_TAG_CHOOSE_PHOTO, pick.requestCode);
        // A media content Uri as a gallery would return it; crop checks that it is passed on
        // unchanged.
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        crop(picked);

        // The logo is written to a fixed file name in the files folder, not to a path the game
        // chose.
        String logo = new File(activity.getFilesDir(), PlatformAndroid.BROADT_IMG_RESULT_FILE).getPath();
        assertTrue(game.printed("nativeSelectBroastImgResult(" + logo + ")"));
        assertJpeg(logo, 320, 180);
    }

    @Test
    public void aCropThatWroteNoPictureReportsNothing() {
        platform.selectBorastLogoImg(320, 180);
        choose(1);
        grant(PlatformAndroid.ACTIEIY_REQUEST_TAG_TAKE_PHOTO_LIB, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop answers OK but wrote no file at its output path, and zero result lines show
        // that the platform reported nothing.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(0, game.count("nativeSelectBroastImgResult(" + activity.getFilesDir() + "/" + PlatformAndroid.BROADT_IMG_RESULT_FILE + ")"));
    }

    @Test
    public void voiceIsRecordedAsPcmOnceTheMicrophoneIsAllowed() throws Exception {
        File voice = new File(activity.getFilesDir(), "voice.pcm");
        // Without RECORD_AUDIO, the first call only asks for it and creates no file.
        platform.startRecordVoide(voice.getPath());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(!voice.exists());

        final boolean[] heard = {false};
        // Every sample is 0x1234 and the flag is set on the first read, so the test can wait until
        // the recorder is really reading.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, (short) 0x1234);
                heard[0] = true;
                return size;
            }
        });
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the same call starts recording. The test then waits first
        // for a read and, after endRecordVoide, for bytes in the file, since neither has happened
        // when the calls return.
        platform.startRecordVoide(voice.getPath());
        GameOutput.await(() -> heard[0]);
        platform.endRecordVoide();
        GameOutput.await(() -> voice.length() > 0);

        try (DataInputStream in = new DataInputStream(new FileInputStream(voice))) {
            // DataInputStream reads the high byte first, so getting 0x1234 back shows the samples
            // are stored big-endian; little-endian bytes would read as 0x3412.
            assertEquals(0x1234, in.readShort());
        }
    }

    @Test
    public void smsInviteAndUpdateOpenTheirApps() {
        // The SMS goes out as ACTION_SENDTO on an smsto: Uri, with the text in the sms_body extra.
        platform.sendSMS("10086", "Join my table");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("Join my table", sms.getStringExtra("sms_body"));

        platform.UpdateApp();
        platform.downloadApkFile("http://localhost/game.apk");
        // Both UpdateApp and downloadApkFile open the store page for the game's package, and the
        // download URL appears in neither intent.
        for (int i = 0; i < 2; i++) {
            Intent store = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.weltedex.texaspoker", store.getDataString());
        }
    }

    @Test
    public void versionNameAndAStableDeviceId() {
        assertEquals("V1.0", platform.getVersionName());
        String id = platform.getDeviceID();
        // Round-tripping through UUID.fromString requires the canonical lower-case, dashed form,
        // and the second call must give the same id.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, platform.getDeviceID());
    }

    @Test
    public void webPaymentLoadsTheOrderAndBackEndsThePayment() {
        Bundle order = new Bundle();
        order.putString("orderId", "order-7");
        order.putString("webUrl", "http://localhost/pay/");
        order.putString("skuId", "chips_100");
        // The order travels as a Bundle under the bundle extra; the game activity starts it for a
        // result so that the result can be routed back later.
        Intent pay = new Intent(activity, PaymentActivity.class).putExtra("bundle", order);
        activity.startActivityForResult(pay, PlatformAndroid.ACTIVITY_REQUEST_TAG_PAYMENT);
        // Robolectric doesn't launch the started activity, so the payment activity is built
        // directly from the same intent.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();

        WebView web = payment.findViewById(R.id.paymentwebView);
        assertEquals("http://localhost/pay/ShenzfQueryOrder.aspx?orderId=order-7", shadowOf(web).getLastLoadedUrl());
        assertEquals(payment, shadowOf(web).getJavascriptInterface("androidView"));
        // A weixin: link is taken out of the web view and opened as an activity, while an https
        // link is left for the web view to load.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://pay?order=7"));
        assertEquals("weixin://pay?order=7", shadowOf(payment).getNextStartedActivity().getDataString());
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/pay/next"));
        // From here on, starting an activity that nothing resolves throws; the alipays: link still
        // returns true, so the client handles the missing app itself.
        shadowOf(payment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://pay?order=7"));

        // Back finishes the payment screen with a result, which the test hands to the game
        // activity as Android would; the game then reports the SKU and the order id.
        payment.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(payment.isFinishing());
        shadow.receiveResult(pay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertTrue(game.printed("nativePaymentEnd(chips_100, order-7)"));
    }

    /** Plays the phone's providers: the contacts (one has no name) and the media scanner. */
    public static class Phone extends ContentProvider {
        /**
         * Answers any provider call with the file Uri of its string argument, under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns use the contacts provider's names, and the middle row has no display
            // name.
            MatrixCursor cursor = new MatrixCursor(new String[] {"display_name", "contact_id", "data1"});
            cursor.addRow(new Object[] {"Ann", 11, "+86 138-0013-8000"});
            cursor.addRow(new Object[] {null, 12, "555 0100"});
            cursor.addRow(new Object[] {"Bo", 13, "(010) 6552"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsWithANameAreListedWithDigitsOnlyNumbers() {
        // Registering Phone under the contacts authority routes the manager's queries to it.
        Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
        // The unnamed row is dropped, the order is kept and numbers lose everything but digits:
        // +86 138-0013-8000 becomes 8613800138000 and (010) 6552 becomes 0106552.
        assertEquals("[YcAdressBook{userName=Ann, phoneNum=8613800138000, id=11}, "
                + "YcAdressBook{userName=Bo, phoneNum=0106552, id=13}]",
                AdressbookManager.getInstance().querryAll().toString());
    }

    @Test
    public void theInstallerOpensForTheStoredDownloadOnly() {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long stored = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/game.apk")));
        shadowOf(shadowOf(downloads).getRequest(stored)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The stored id lives in the qinyoudepu preferences under dwonloadKey, and only a
        // completion for that id should open the installer.
        activity.getSharedPreferences("qinyoudepu", Context.MODE_PRIVATE).edit().putLong("dwonloadKey", stored).commit();
        shadow.getNextStartedActivity();

        // A completion for another id, stored + 1, starts nothing.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, stored + 1));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, stored));
        ShadowLooper.idleMainLooper();
        // The matching id with a successful status opens a package-archive view of the download
        // manager's Uri for the file.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloads.getUriForDownloadedFile(stored), install.getData());

        // A failed download stored under the same key starts nothing either.
        long failed = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/game.apk")));
        shadowOf(shadowOf(downloads).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        activity.getSharedPreferences("qinyoudepu", Context.MODE_PRIVATE).edit().putLong("dwonloadKey", failed).commit();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
