/*
 * Checks the outgoing screen for c1 with callee Bob. It shows the name, closes on end and opens
 * the meeting on a start for the same call. Hang-up and back each end the call with one report.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OutgoingCallActivityTest extends CallTestBase {
    private Intent invite;
    private ActivityController<OutgoingCallActivity> controller;

    @Before
    public void invite() {
        invite = send("callId", "c1", "status", "invite", "displayName", "Bob");
        // Built from the intent the service started for the invite.
        controller = Robolectric.buildActivity(OutgoingCallActivity.class, invite).setup();
        runWork();
    }

    @Test
    public void showsTheCalleeUntilTheCallEnds() {
        assertEquals("Bob", ((TextView) controller.get().findViewById(R.id.displayName)).getText().toString());
        controller.newIntent(send("callId", "c1", "status", "end"));
        assertTrue(controller.get().isFinishing());
        // After destroy and its HIDE report run, a new ringing must open the incoming screen
        // instead of going to this one.
        controller.destroy();
        runWork();
        assertEquals("end", nextAction(invite));
        assertScreen(IncomingCallActivity.class, send("callId", "c2", "status", "ringing"));
    }

    @Test
    public void startForTheSameCallOpensTheMeeting() {
        controller.newIntent(send("callId", "c2", "status", "start"));
        assertFalse(controller.get().isFinishing());
        controller.newIntent(send("callId", "c1", "status", "start"));
        assertTrue(controller.get().isFinishing());
        assertEquals("start", nextAction(invite));
        assertScreen(JitsiMeetNavigatorActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hangUpAndBackEndTheCall() {
        controller.get().findViewById(R.id.hangupButton).performClick();
        // A second screen for the same call; screenStatus belongs to each instance, so its back
        // press reports again.
        var backed = Robolectric.buildActivity(OutgoingCallActivity.class, invite).setup().get();
        backed.onBackPressed();

        assertTrue(controller.get().isFinishing() && backed.isFinishing());
        assertEquals("end", nextAction(invite));
        // One report per screen, the first from the hang-up button.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        Intent report = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("c1", report.getStringExtra("callId"));
        assertEquals("end", report.getStringExtra("status"));
    }
}
