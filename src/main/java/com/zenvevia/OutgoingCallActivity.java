/*
 * Waits on an outgoing call until an intent for the same call resolves to start, which opens the
 * meeting, or to end, which closes the screen. Hanging up or pressing back marks the call ended
 * locally and reports end to the main app. screenStatus records whether the call has moved on, and
 * onDestroy uses it to decide whether to store end.
 */
package com.zenvevia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Outgoing call screen. It waits for the callee to start or end the call, and reports SHOW/HIDE
 * to CallIntentService so the service can route later actions here.
 */
public class OutgoingCallActivity extends AppCompatActivity {
    private static final String TAG = "@CallDebug/OutgoingCall";
    private CallInfo callInfo;
    /**
     * Holds "OUTGOING_CALL_SHOW" while waiting, and "start" or "end" once the call moves on.
     */
    private String screenStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outgoing);
        // Set before anything else, so onHangUp and onDestroy always find a value to compare.
        screenStatus = "OUTGOING_CALL_SHOW";

        callInfo = CallInfo.fromIntent(getIntent());
        broadcastScreenStatus("OUTGOING_CALL_SHOW");

        TextView txtDisplayName = findViewById(R.id.displayName);
        txtDisplayName.setText(callInfo.getDisplayName());
        findViewById(R.id.hangupButton).setOnClickListener(v -> onHangUp());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CallInfo updateInfo = CallInfo.fromIntent(intent);
        if (updateInfo == null || !callInfo.isTheSameCall(updateInfo)) {
            Log.d(TAG, "onNewIntent: Invalid updateInfo or not the same callId");
            return;
        }

        String action = updateInfo.estimateNextAction(getApplicationContext());
        Log.d(TAG, "onNewIntent: action=" + action);

        switch (action) {
            case "start":
                screenStatus = "start";
                // Storing start first makes a later invite or ringing for this call resolve to
                // start, not to a new ring.
                callInfo.setLocalStatus("start", getApplicationContext());
                CallKit.startActivity(callInfo, JitsiMeetNavigatorActivity.class, getApplicationContext());
                finish();
                break;
            case "end":
                // screenStatus stays at SHOW here, so onDestroy is what stores end in this case.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing before the call starts marks it ended locally.
        if (screenStatus.equals("OUTGOING_CALL_SHOW")) {
            // Skipped after start, because a local end (step 2) would outrank the meeting's pushed
            // start (step 1).
            callInfo.setLocalStatus("end", getApplicationContext());
        }
        broadcastScreenStatus("OUTGOING_CALL_HIDE");
    }

    @Override
    public void onBackPressed() {
        // Back counts as hanging up.
        onHangUp();
    }

    private void onHangUp() {
        // Acts once, and only while waiting; a second tap, or a tap after start, does nothing.
        if (!screenStatus.equals("OUTGOING_CALL_SHOW"))
            return;
        Log.d(TAG, "onHangUp");
        screenStatus = "end";
        callInfo.setLocalStatus("end", getApplicationContext());
        CallKit.reportCallStatus(callInfo.getCallId(), "end", getApplicationContext());
        finish();
    }

    private void broadcastScreenStatus(String newStatus) {
        if (newStatus.equals(callInfo.getActivityStatus())) {
            return;
        }
        callInfo.setActivityStatus(newStatus);
        CallIntentService.enqueueWork(getApplicationContext(), callInfo.toIntent());
    }
}
