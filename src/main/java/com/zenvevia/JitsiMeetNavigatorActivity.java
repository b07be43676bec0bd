/*
 * Runs the meeting for one call. It asks for camera and microphone, loads jitsiUrl in a
 * JavaScript-enabled WebView and grants every media request from the page. On creation and on
 * destruction it enqueues the call's intent to CallIntentService, tagged with its activityStatus.
 * A later intent for the same call whose resolved action is end closes the screen, and destruction
 * records end locally.
 */
package com.zenvevia;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Jitsi meeting screen. The meeting's web page at jitsiUrl runs in a WebView, with the camera and
 * microphone granted to it. It reports SHOW/HIDE to CallIntentService so an "end" reaches it.
 */
public class JitsiMeetNavigatorActivity extends AppCompatActivity {
    private static final String TAG = "@CallDebug/JitsiMeet";
    private CallInfo callInfo;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView rather than handing it
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
        setContentView(mWebView);

        // Set before broadcastScreenStatus, which reads and writes this bundle.
        callInfo = CallInfo.fromIntent(getIntent());
        broadcastScreenStatus("JITSI_CALL_SHOW");
        mWebView.loadUrl(callInfo.getJitsiUrl());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CallInfo updateInfo = CallInfo.fromIntent(intent);
        // Only an "end" for this same call closes the meeting.
        if (updateInfo != null && callInfo.isTheSameCall(updateInfo)
                && updateInfo.estimateNextAction(getApplicationContext()).equals("end")) {
            Log.d(TAG, "onNewIntent: end");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
        // Marks the call ended, so a later ringing or start for it resolves to end through
        // estimateNextAction.
        callInfo.setLocalStatus("end", getApplicationContext());
        broadcastScreenStatus("JITSI_CALL_HIDE");
    }

    private void broadcastScreenStatus(String newStatus) {
        // Skips a repeat of the last reported status, so each SHOW or HIDE is enqueued only once
        // for this screen.
        if (newStatus.equals(callInfo.getActivityStatus())) {
            return;
        }
        callInfo.setActivityStatus(newStatus);
        CallIntentService.enqueueWork(getApplicationContext(), callInfo.toIntent());
    }
}
