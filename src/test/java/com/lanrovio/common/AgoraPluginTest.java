/*
 * Robolectric tests of the AgoraPlugin singleton's watching, broadcasting and closing. Each test
 * builds the game activity and keeps the engine object the plugin holds, then calls the plugin. It
 * idles the main looper so that work posted there runs, and then checks the fields on the engine,
 * the plugin's view and the lines the GameOutput rule captured. Broadcasting waits on a chain of
 * three permission requests, which answer() replies to one at a time.
 */
package com.lanrovio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.weltedex.texaspoker.AppActivity;
import com.weltedex.texaspoker.GameOutput;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgoraPluginTest {
    @Rule
    public GameOutput game = new GameOutput();

    private AppActivity activity;
    private final AgoraPlugin agora = AgoraPlugin.getInstance();
    private RtcEngine engine;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Read after setup and an idle, when the plugin already holds its engine; every check
        // below looks at this same object.
        engine = agora.rtcEngine;
    }

    /** Android's answer to the plug-in's last permission request. */
    private void answer(int requestCode, String permission, int result) {
        // Fails if the plugin asked with another code, so the order of the permission chain is
        // checked as well.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is also recorded in the application, so later permission checks see it; a
            // denial records nothing there.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {result});
        // Runs whatever the callback posted before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void watchingShowsTheRemoteVideoOnItsFirstFrame() {
        // Hidden first, so the test can see the first decoded frame make the view visible.
        agora.visible(false);
        agora.audience("room-1");
        ShadowLooper.idleMainLooper();
        assertEquals("room-1", engine.channel);
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole);
        assertTrue(engine.localAudioMuted);
        assertTrue(engine.speakerphone);
        // Joining alone leaves the view hidden.
        assertEquals(View.INVISIBLE, agora.view.getVisibility());

        // Called as the engine would when the first frame from remote user 42 is decoded, at
        // 640x480; that uid must be bound to the plugin's view.
        agora.rtcEventHandler.onFirstRemoteVideoDecoded(42, 640, 480, 5);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, agora.view.getVisibility());
        assertSame(agora.view, engine.remoteVideo.view);
        assertEquals(42, engine.remoteVideo.uid);
        assertTrue(game.printed("nativeToCocos(OnOpen, )"));
    }

    @Test
    public void broadcastingAfterThePermissionChainThenClosingAndTheSmallCalls() {
        // The profile set here is applied when the broadcast starts, as checked below.
        agora.settings(50);
        agora.broadcast("room-2");
        ShadowLooper.idleMainLooper();
        // The chain asks for the microphone, then the camera, then storage; after the last grant
        // the channel is joined as a broadcaster.
        answer(AgoraPlugin.PERMISSION_REQ_ID_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        answer(AgoraPlugin.PERMISSION_REQ_ID_CAMERA, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        answer(AgoraPlugin.PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertEquals("room-2", engine.channel);
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);
        assertEquals(50, engine.videoProfile);
        assertFalse(engine.localAudioMuted);
        assertSame(agora.view, engine.localVideo.view);
        assertTrue(engine.previewing);
        assertTrue(engine.dualStream);
        assertTrue(game.printed("nativeToCocos(OnOpen, )"));

        // Closing leaves the channel, stops the preview, drops the local video and hides the view.
        agora.close();
        ShadowLooper.idleMainLooper();
        assertNull(engine.channel);
        assertFalse(engine.previewing);
        assertNull(engine.localVideo);
        assertEquals(View.INVISIBLE, agora.view.getVisibility());

        // These calls still work after closing: mute(true) shows up as audio disabled, and
        // swapCamera moves away from the front camera.
        agora.mute(true);
        agora.swapCamera();
        agora.setArea(10, 20, 300, 400);
        agora.setLogFile("agora.log");
        agora.visible(true);
        ShadowLooper.idleMainLooper();
        assertFalse(engine.audioEnabled);
        assertFalse(engine.frontCamera);
        ViewGroup.MarginLayoutParams area = (ViewGroup.MarginLayoutParams) agora.view.getLayoutParams();
        // The four numbers given to setArea become the left and top margins and the width and
        // height.
        assertEquals("10 20 300 400", area.leftMargin + " " + area.topMargin + " " + area.width + " " + area.height);
        assertEquals("agora.log", engine.logFile);
        assertEquals(View.VISIBLE, agora.view.getVisibility());
    }

    @Test
    public void allowingTheMicrophoneAloneStartsTheBroadcastWhenTheRestWasAllowedBefore() {
        // With the camera and storage already allowed, a single microphone grant is enough to
        // join.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        agora.broadcast("room-4");
        ShadowLooper.idleMainLooper();
        answer(AgoraPlugin.PERMISSION_REQ_ID_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("room-4", engine.channel);
    }

    @Test
    public void aRefusedPermissionClosesTheBroadcast() {
        agora.broadcast("room-3");
        ShadowLooper.idleMainLooper();
        // Refusing the first permission sends onCloseed with the reason permission and joins no
        // channel.
        answer(AgoraPlugin.PERMISSION_REQ_ID_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertTrue(game.printed("nativeToCocos(onCloseed, permission)"));
        assertNull(engine.channel);
    }
}
