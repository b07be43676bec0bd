/*
 * Drives IncomingCallActivity through Robolectric. It covers the caller's name, subject and avatar
 * ripples, ringing and vibration by ringer mode, answering, declining, backing out, the ringing
 * timeout and a remote end. Each test starts from a ringing intent for c1 with a 5000 ms delay.
 * show builds the screen and runs the work it enqueues.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class IncomingCallActivityTest extends CallTestBase {
    private Intent ringing;

    @Before
    public void ring() {
        // The host, as a device, has a default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        // Gives the screen a 5000 ms ringing delay, which the timeout test measures against.
        ringing = send("callId", "c1", "status", "ringing", "ringingDelayTimes", "5000");
    }

    private ActivityController<IncomingCallActivity> show(Intent intent) {
        // setup takes the activity through create, start and resume; runWork then handles any work
        // the screen enqueued while starting.
        var controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        runWork();
        return controller;
    }

    @Test
    public void showsTheCallerAndStartsRipplesOnceTheAvatarLoads() throws Exception {
        // With the Choreographer paused, animation frames advance only as the test idles the main
        // looper.
        ShadowChoreographer.setPaused(true);
        File avatar = File.createTempFile("avatar", ".png");
        avatar.deleteOnExit();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(avatar));
        var activity = show(send("callId", "c2", "status", "ringing", "displayName", "Team A",
                "group", "true", "subject", "Standup", "avatar", "file://" + avatar.getPath())).get();
        assertEquals("Team A", ((TextView) activity.findViewById(R.id.displayName)).getText().toString());
        assertEquals("Standup", ((TextView) activity.findViewById(R.id.incomingStatus)).getText().toString());
        View thirdRipple = activity.findViewById(R.id.thirdRipple);
        // Polls at most 20 times, each pass a 20 ms real sleep plus 250 ms of looper time, until
        // the third ripple turns visible.
        for (int i = 0; i < 20 && thirdRipple.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, thirdRipple.getVisibility());
    }

    @Test
    public void ringsAndVibratesAsTheRingerModeSays() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        for (int mode : new int[]{AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT}) {
            audioManager.setRingerMode(mode);
            // ringtone is a private field, read by reflection; a fresh screen is built from the
            // same intent for every mode.
            Ringtone ringtone = ReflectionHelpers.getField(show(ringing).get(), "ringtone");
            // Normal rings and vibrates, vibrate only vibrates, and silent does neither.
            assertEquals(mode == AudioManager.RINGER_MODE_NORMAL, ringtone != null && ringtone.isPlaying());
            assertEquals(mode != AudioManager.RINGER_MODE_SILENT, shadowOf(vibrator).isVibrating());
            // Stops vibration so the next mode starts from rest.
            vibrator.cancel();
        }
    }

    @Test
    public void answerStartsTheMeeting() {
        var activity = show(ringing).get();
        activity.findViewById(R.id.answerButton).performClick();
        assertTrue(activity.isFinishing());
        // Answering must store start locally for c1 and open the meeting.
        assertEquals("start", nextAction(ringing));
        assertScreen(JitsiMeetNavigatorActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void declineAndBackRejectTheCall() {
        var declined = show(ringing).get();
        declined.findViewById(R.id.declineButton).performClick();
        var backed = show(send("callId", "c2", "status", "ringing")).get();
        backed.onBackPressed();

        assertTrue(declined.isFinishing() && backed.isFinishing());
        assertEquals("end", nextAction(ringing));
        // Index 1 is c2's report from the back press. The screen reports reject while storing end
        // locally, as the check on c1 shows.
        Intent report = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.zenvevia.CALL_STATUS", report.getAction());
        assertEquals(app.getPackageName(), report.getPackage());
        assertEquals("c2", report.getStringExtra("callId"));
        assertEquals("reject", report.getStringExtra("status"));
    }

    @Test
    public void unansweredCallEndsAfterTheRingingDelay() {
        var activity = show(ringing).get();
        // 4900 ms is inside the 5000 ms delay; 200 ms more passes it, so the screen must close and
        // store end.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        assertEquals("end", nextAction(ringing));
    }

    @Test
    public void remoteEndClosesTheScreenOfTheSameCallOnly() {
        var controller = show(ringing);
        // An end for another call id must leave this screen open.
        controller.newIntent(send("callId", "c2", "status", "end"));
        assertFalse(controller.get().isFinishing());
        controller.newIntent(send("callId", "c1", "status", "end"));
        assertTrue(controller.get().isFinishing());
    }
}
