/*
 * Drives an Agora RtcEngine that shows one video view inside a caller-supplied layout and reports
 * events to the Cocos side through nativeToCocos. init must run first, because it creates the
 * engine, the renderer SurfaceView, the main-looper Handler and the YUV enhancer that later calls
 * use. Most public calls post their work to that Handler, so engine and view calls run on the main
 * thread. audience joins a channel at once with local audio muted, while broadcast first checks
 * runtime permissions and may wait for onPerssionGrandResult before continueBroast joins as
 * broadcaster. isBroadcaster, mRoomId and the pos fields are shared by the posted tasks, the
 * attach listener and the engine callbacks.
 */
package com.lanrovio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.videoprp.AgoraYuvEnhancer;

public class AgoraPlugin {

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static AgoraPlugin mInstance;
    public static AgoraPlugin getInstance() {
        if (mInstance == null) {
            mInstance = new AgoraPlugin();
        }
        return mInstance;
    }

    private AgoraPlugin() {

    }

    String vendorKey;
    Context context;
    Handler handler;
    boolean isBroadcaster;
    RtcEngine rtcEngine;
    SurfaceView view;
    Activity activity;
    /**
     * Holds a log path given before the engine exists; init applies it right after creating the
     * engine.
     */
    String logFile = null;

    private String mRoomId = null;
    /**
     * The rectangle most recently passed to setArea, applied to the view's margins and size; init
     * replaces the 720x1280 defaults with the real screen size.
     */
    int posX = 0;
    int posY = 0;
    int posW = 720;
    int posH = 1280;
    /**
     * Request codes 2, 3 and 4 for the three permission requests; AppActivity matches them in
     * onRequestPermissionsResult to continue the chain.
     */
    public static final int BASE_VALUE_PERMISSION = 0X0001;
    public static final int PERMISSION_REQ_ID_RECORD_AUDIO = BASE_VALUE_PERMISSION + 1;
    public static final int PERMISSION_REQ_ID_CAMERA = BASE_VALUE_PERMISSION + 2;
    public static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = BASE_VALUE_PERMISSION + 3;

    /**
     * Read only when a broadcast starts, so a value set through settings affects the next
     * continueBroast and not a stream already running.
     */
    int videoProfile = 40;

    private AgoraYuvEnhancer yuvEnhancer = null;
    /**
     * Order matters: the engine must exist before the log file and the view setup, and the view
     * must be added to the parent before visible and setArea post their tasks that touch it.
     */
    public void init(Activity act, ViewGroup parnetVeiw, String appid)
    {
        nativeInit();
        activity = act;
        vendorKey = appid;
        log("[AgoraPlugin.initt]");
        context = activity.getApplicationContext();
        handler = new Handler(context.getMainLooper());

        try {
            // A creation failure is rethrown as a RuntimeException, so init stops before any view
            // is added or any handler task is posted.
            rtcEngine = RtcEngine.create(context, vendorKey, rtcEventHandler);
        } catch (Exception e) {
            Log.e(getClass().getName(), Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }

        if (logFile != null) {
            rtcEngine.setLogFile(logFile);
        }
        rtcEngine.setLogFilter(12);

        view = RtcEngine.CreateRendererView(context);
        // Gives the view MarginLayoutParams so that the attach listener and setArea, which both
        // cast getLayoutParams to that type, have margins to set.
        ViewGroup.MarginLayoutParams viewParams = new ViewGroup.MarginLayoutParams(640, 480);
        viewParams.setMargins(0, 0, 0, 0);

        // On attach, reapplies the stored rectangle, so a setArea call made before the view
        // reached the window still takes effect.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewDetachedFromWindow(View view) { }
            public void onViewAttachedToWindow(View view) {
                log("ATTACHED");

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)(AgoraPlugin.this.view.getLayoutParams());
                params.setMargins(posX, posY, 0, 0);
                params.width = posW;
                params.height = posH;

                AgoraPlugin.this.view.requestLayout();
            }
        });
        view.setLayoutParams(viewParams);
        parnetVeiw.addView(view);

        visible(true);
        // For example, a 1080x2160 display makes the view cover the whole screen until setArea is
        // called again.
        Point s = getScreenSize();
        setArea(0, 0, s.x, s.y);
        yuvEnhancer = new AgoraYuvEnhancer(act);
    }

    final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, final int elapsed) {
            if (isBroadcaster) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    rtcEngine.setupRemoteVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));

                    log(">>> Time elapsed: " + elapsed);
                    toCocos("OnOpen", "");
                }
            });
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
           handler.post(new Runnable() {
               @Override
               public void run() {
                   toCocos("OnOpen", "");
               }
           });
        }

    };

    /**
     * Both calls write into the same Point, so the real size including system decorations is
     * returned and the first value is only logged.
     */
    Point getScreenSize() {
        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        Log.d(getClass().getName(), "the screen size is " + outSize.toString());

        activity.getWindowManager().getDefaultDisplay().getRealSize(outSize);
        Log.d(getClass().getName(), "the screen real size is " + outSize.toString());

        return outSize;
    }

    public void log(final String msg) {
        Log.e(getClass().getName(), msg);
    }

    public void toCocos(final String eventName, final String eventData) {
        nativeToCocos(eventName, eventData);
    }

    /**
     * Sets isBroadcaster to false before joining, so the remote-video callback binds the view and
     * close skips the preview and enhancer teardown.
     */
    public void audience(final String roomID)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("[AgoraPlugin.audience] roomID=" + roomID);
                mRoomId = roomID;
                isBroadcaster = false;
                int code = rtcEngine.enableVideo();
                log("[AgoraPlugin.audience] enableVideo code=" + code);
                log("[AgoraPlugin.audience] setVideoProfile code=" + code);
                code = rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
                log("[AgoraPlugin.audience] setChannelProfile code=" + code);
                code = rtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE, null);
                log("[AgoraPlugin.audience] setClientRole code=" + code);
                code = rtcEngine.muteLocalAudioStream(true);
                rtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
                log("[AgoraPlugin.audience] muteLocalAudioStream code=" + code);
                code = rtcEngine.joinChannel(null, roomID, "", 0); // if you do not specify the uid, we will generate the uid for you
                log("[AgoraPlugin.audience] joinChannel code=" + code);
            }
        });
    }

    /**
     * Records the room and the role first, because continueBroast may run later from
     * onPerssionGrandResult and reads mRoomId from the field.
     */
    public void broadcast(final String roomID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mRoomId = roomID;
                isBroadcaster = true;

                // checkPermission stops at the first missing permission and requests only that
                // one; AppActivity asks for the next one when each grant arrives.
                if(checkPermission())
                    continueBroast();
            }
        });
    }


    /**
     * Called from AppActivity's permission callback; a denial sends "onCloseed" with "permission"
     * to Cocos, and no channel is joined.
     */
    public void onPerssionGrandResult( boolean isAll) {
        if (isAll) {
            continueBroast();
        }
        else {
            toCocos("onCloseed", "permission");
        }
    }
    /**
     * Runs the broadcaster setup in order: enable video, apply videoProfile, set the broadcaster
     * role, join mRoomId, bind the local camera to the view as uid 0, start the preview, then
     * enable dual streams and start the YUV preprocessing that close stops again.
     */
    public void continueBroast() {
        log("[AgoraPlugin.broadcast] roomID=" + mRoomId);
        int code = rtcEngine.enableVideo();
        view.setVisibility(View.VISIBLE);
        log("[AgoraPlugin.broadcast] enableVideo code=" + code);
        rtcEngine.setVideoProfile(videoProfile, true);
        log("[AgoraPlugin.broadcast] setVideoProfile code=" + code);
        rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        log("[AgoraPlugin.broadcast] setChannelProfile code=" + code);
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER, null);
        log("[AgoraPlugin.broadcast] setClientRole code=" + code);
        rtcEngine.muteLocalAudioStream(false);
        log("[AgoraPlugin.broadcast] muteLocalAudioStream code=" + code);
        code = rtcEngine.joinChannel(null, mRoomId, "", 0); // if you do not specify the uid, we will generate the uid for you
        log("[AgoraPlugin.broadcast] joinChannel code=" + code);
        rtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        log("[AgoraPlugin.broadcast] setupLocalVideo code=" + code);
        rtcEngine.startPreview();
        log("[AgoraPlugin.broadcast] startPreview code=" + code);
        rtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
        log("[AgoraPlugin.broadcast] joinChannel code=" + code);
        log("[AgoraPlugin.broadcast] setEnableSpeakerphone code=" + code);
        rtcEngine.enableDualStreamMode(true);
        yuvEnhancer.StartPreProcess();
    }

    /**
     * Reads isBroadcaster from the most recent audience or broadcast call to decide whether the
     * preview, the local video binding and the enhancer also need stopping.
     */
    public void close()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("[AgoraPlugin.close]");
                int code = rtcEngine.leaveChannel();
                log("[AgoraPlugin.close] leaveChannel code=" + code);
                code = rtcEngine.muteLocalAudioStream(true);
                log("[AgoraPlugin.close] muteLocalAudioStream code=" + code);
                code = rtcEngine.setEnableSpeakerphone(false);
                log("[AgoraPlugin.close] setEnableSpeakerphone code=" + code);
                if (isBroadcaster) {
                    code = rtcEngine.stopPreview();
                    log("[AgoraPlugin.close] stopPreview code=" + code);
                    code = rtcEngine.setupLocalVideo(null);
                    log("[AgoraPlugin.close] setupLocalVideo code=" + code);
                    yuvEnhancer.StopPreProcess();
                }
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Switches the engine's audio module as a whole, so true silences both sending and playback,
     * not just the microphone.
     */
    public void mute(final boolean value)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("[AgoraPlugin.mute] mute=" + value);
                if (value)
                {
                    rtcEngine.disableAudio();
                }
                else
                {
                    rtcEngine.enableAudio();
                }
            }
        });
    }

    public void visible(final boolean value)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("[AgoraPlugin.visible] visible=" + value);
                if (value) {
                    view.setVisibility(View.VISIBLE);
                }
                else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void swapCamera()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("[AgoraPlugin.swapCamera]");
               rtcEngine.switchCamera();
            }
        });
    }

    /**
     * Only stores the index; nothing is reconfigured until the next continueBroast.
     */
    public void settings(final int videoProfileIndex)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("[AgoraPlugin.settings]");

                videoProfile = videoProfileIndex;
            }
        });
    }

    /**
     * The fields are written at once, not in the posted task, so the attach listener sees the
     * newest values; the task reads the fields when it runs, so two quick calls both apply the
     * later rectangle.
     */
    public void setArea(final int x, final int y, final int width, final int height)
    {
        log("[AgoraPlugin.setArea] x=" + x + " y=" + y + " w=" + width + " h=" + height);

        posX = x;
        posY = y;
        posW = width;
        posH = height;

        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)(view.getLayoutParams());
                params.setMargins(posX, posY, 0, 0);
                params.width = posW;
                params.height = posH;

                view.requestLayout();
            }
        });
    }

    /**
     * Before init the path is only stored, and init applies it; after init it goes straight to the
     * engine.
     */
    public void setLogFile(String path) {
        if (rtcEngine == null) {
            this.logFile = path;
            log("[AgoraPlugin.setLogFile] RtcEngine is not configured, set log file to: " + this.logFile);
        }
        else {
            rtcEngine.setLogFile(path);
            log("[AgoraPlugin.setLogFile] RtcEngine already configured, change log file to: " + path);
        }
    }
    public boolean checkPermission() {
        return selfcheckPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO)
                && selfcheckPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA)
                && selfcheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE);
    }
    public native void nativeToCocos(String eventName, String eventData);
    public native void nativeInit();

    /**
     * Returns true only when the permission is already granted; otherwise it starts an
     * asynchronous request and returns false, and the answer reaches the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public boolean selfcheckPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestCode);
            return false;
        } else {
            return true;
        }
    }



}
