// Stand-in for the Agora video engine (video service, camera and renderer are not here): each call
// keeps its setting in a plain field and returns 0; the preview reports a first local frame.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {
    public final IRtcEngineEventHandler handler;
    public String logFile;
    public String channel;
    public int channelProfile;
    public int clientRole;
    public int videoProfile;
    public boolean videoEnabled;
    public boolean audioEnabled = true;
    public boolean localAudioMuted;
    public boolean speakerphone;
    public boolean previewing;
    public boolean dualStream;
    public boolean frontCamera = true;
    public VideoCanvas localVideo;
    public VideoCanvas remoteVideo;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        // Context and appId are ignored and creation never fails, whereas the real create checks
        // the app id and can throw.
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setLogFile(String path) {
        logFile = path;
        return 0;
    }

    public int setLogFilter(int filter) {
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role, String permissionKey) {
        clientRole = role;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean on) {
        return setEnableSpeakerphone(on);
    }

    public int setEnableSpeakerphone(boolean on) {
        speakerphone = on;
        return 0;
    }

    public int joinChannel(String token, String channelName, String info, int uid) {
        channel = channelName;
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localVideo = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteVideo = canvas;
        return 0;
    }

    public int startPreview() {
        previewing = true;
        // Fires the first-local-frame callback at once, on the caller's thread, with a fixed
        // 640x480; the real engine reports it later, once the camera delivers a frame.
        handler.onFirstLocalVideoFrame(640, 480, 0);
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        dualStream = enabled;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }
}
