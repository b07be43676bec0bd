/*
 * Checks how CallIntentService routes calls. A ringing push shows the incoming screen under a wake
 * lock, and invite shows the outgoing screen. Start and end follow whichever screen reported
 * itself showing. Expired calls, locally ended calls and calls without an id start nothing.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class CallIntentServiceTest extends CallTestBase {
    @Test
    public void ringingPushWakesTheDeviceAndShowsTheIncomingScreen() {
        // Screen off, as when a call arrives on an idle device.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        RemoteMessage push = new RemoteMessage.Builder("calls").addData("callId", "c1")
                .addData("status", "ringing").addData("displayName", "Ann").build();
        Robolectric.buildService(CallMessagingService.class).get().onMessageReceived(push);
        runWork();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertScreen(IncomingCallActivity.class, started);
        assertEquals("Ann", started.getStringExtra("displayName"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 31000 ms passes the default 30000 ms ringing delay, after which the wake lock must be
        // released.
        android.os.SystemClock.sleep(31000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void inviteFromTheMainAppShowsTheOutgoingScreen() {
        assertScreen(OutgoingCallActivity.class, send("callId", "c1", "status", "invite"));
    }

    @Test
    public void startAndEndGoToTheScreenThatShows() {
        assertScreen(JitsiMeetNavigatorActivity.class, send("callId", "c1", "status", "start"));
        // An end starts no screen of its own.
        assertNull(send("callId", "c1", "status", "end"));

        send("callId", "c2", "status", "ringing", "activityStatus", "INCOMING_CALL_SHOW");
        send("callId", "c3", "status", "invite", "activityStatus", "OUTGOING_CALL_SHOW");
        // With screens reported showing for c2 and c3, a start for c3 is routed to c3's outgoing
        // screen.
        assertScreen(OutgoingCallActivity.class, send("callId", "c3", "status", "start"));
    }

    @Test
    public void expiredOrEndedCallsAndCallsWithoutIdNeverRing() {
        String longAgo = String.valueOf(System.currentTimeMillis() - 31000);
        // A createdAt 31000 ms ago is past the default delay, so the call counts as expired.
        assertNull(send("callId", "c0", "status", "ringing", "createdAt", longAgo));
        CallInfo.fromIntent(send("callId", "c1", "status", "start")).setLocalStatus("end", app);
        assertNull(send("callId", "c1", "status", "ringing"));
        assertNull(send("status", "ringing"));

        send("callId", "c2", "status", "start", "activityStatus", "JITSI_CALL_SHOW");
        // After onStopCurrentWork the service must no longer treat c2's meeting as showing, so a
        // new ringing opens the incoming screen.
        new CallIntentService().onStopCurrentWork();
        assertScreen(IncomingCallActivity.class, send("callId", "c3", "status", "ringing"));
    }
}
