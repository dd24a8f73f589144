/*
 * Handles a finished-download broadcast: when its id matches the one saved under "dwonloadKey", it
 * opens the downloaded file with an APK install intent.
 */
package com.lanrovio.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class ApkDownloadBroadcastRecevier extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra gives -1 while a missing saved key gives 0, so neither case can produce
        // a match.
        long receiveDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        SharedPreferences share = context.getSharedPreferences("qinyoudepu", Context.MODE_PRIVATE);
        //获取到下载ID
        long dwonloadKey = share.getLong("dwonloadKey", 0);

        if (dwonloadKey == receiveDwonloadID) {

            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Intent install = new Intent(Intent.ACTION_VIEW);
            Uri downloadFileUri = dManager.getUriForDownloadedFile(receiveDwonloadID);
            // No URI means the file is not available, so no install screen is opened.
            if (downloadFileUri == null) {
                return;
            }

            install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            // Needed because a receiver's Context is not an Activity and cannot start an activity
            // in an existing task.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }



    }
}
