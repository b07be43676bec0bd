/*
 * Runs the meeting screen for c1 and checks the URL it loads, JavaScript, and the permissions it
 * requests and grants. It also checks that only an end for c1 closes the screen and that
 * destroying it stores end.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class JitsiMeetNavigatorActivityTest extends CallTestBase {
    @Test
    public void joinsTheMeetingUntilTheCallEnds() {
        Intent start = send("callId", "c1", "status", "start", "jitsiUrl", "https://meet.example.org/room-7");
        var controller = Robolectric.buildActivity(JitsiMeetNavigatorActivity.class, start).setup();
        // setContentView placed the WebView directly under the content view, so it is the first
        // child.
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://meet.example.org/room-7", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        String[] media = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // One-slot array, because the anonymous PermissionRequest can only capture effectively
        // final locals.
        String[][] granted = new String[1][];
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public android.net.Uri getOrigin() { return null; }
            public String[] getResources() { return media; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        assertArrayEquals(media, granted[0]);

        // Handles the SHOW report that onCreate enqueued.
        runWork();
        // The SHOW report carries "start": the service routes it here again.
        shadowOf(app).clearNextStartedActivities();
        // An end for c2 is ignored; only c1's closes the screen.
        controller.newIntent(send("callId", "c2", "status", "end"));
        assertFalse(controller.get().isFinishing());
        controller.newIntent(send("callId", "c1", "status", "end"));
        assertTrue(controller.get().isFinishing());
        // Destroy runs onDestroy, which stores end for c1.
        controller.destroy();
        assertEquals("end", nextAction(start));
    }
}
