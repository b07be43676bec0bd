/*
 * Routes call events to the right call screen from a background job queue. Push messages, bundles
 * and intents all go through enqueueWork to onHandleWork, which parses a CallInfo, records which
 * of the incoming, outgoing or Jitsi screens is showing, and then picks a screen from the
 * estimated next action. The three display flags are static, so they persist across jobs; the
 * incoming screen enqueues its SHOW and HIDE statuses here to keep them current.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;

/**
 * CallIntentService
 * - Handle call from Notification & Main app
 */
public class CallIntentService extends JobIntentService {
    private static final String TAG = "@CallDebug/Intent";
    /**
     * JobIntentService expects one fixed id per service class, so every enqueue overload routes
     * through this constant.
     */
    private static final int JOB_ID = 1001;
    /**
     * These flags live for the whole process rather than one job, so a SHOW recorded by one job is
     * still seen by later jobs until a HIDE status or onStopCurrentWork clears it.
     */
    private static boolean mDisplayingIncomingScreen = false;
    private static boolean mDisplayingOutgoingScreen = false;
    private static boolean mDisplayingJitsiScreen = false;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CallIntentService.class, JOB_ID, work);
    }

    public static void enqueueWork(Context context, Bundle bundle) {
        enqueueWork(context, new Intent(context, CallIntentService.class).putExtras(bundle));
    }

    public static void enqueueWork(Context context, RemoteMessage remoteMessage) {
        // Turns the push payload into extras through CallKit, then follows the Bundle overload,
        // which wraps them in an Intent aimed at this service.
        enqueueWork(context, CallKit.getBundleFromRemote(remoteMessage));
    }

    @Override
    public boolean onStopCurrentWork() {
        // Clearing every flag when the system stops the job keeps a later ringing call from being
        // blocked by a screen still recorded as open.
        mDisplayingIncomingScreen = false;
        mDisplayingOutgoingScreen = false;
        mDisplayingJitsiScreen = false;

        // Returning false tells JobIntentService not to reschedule the interrupted work.
        return false;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Context context = getApplicationContext();
        CallInfo callInfo = CallInfo.fromIntent(intent);
        if (callInfo == null) {
            Log.e(TAG, "Invalid callInfo");
            return;
        }

        String action = callInfo.estimateNextAction(context);
        String screenStatus = callInfo.getActivityStatus();
        Log.d(TAG, "CallIntentService:onHandleWork " + callInfo + ", action=" + action);

        // Statuses are matched exactly; any unmatched value leaves all three flags unchanged.
        switch (screenStatus) {
            case "INCOMING_CALL_SHOW":
                mDisplayingIncomingScreen = true;
                break;
            case "OUTGOING_CALL_SHOW":
                mDisplayingOutgoingScreen = true;
                break;
            case "JITSI_CALL_SHOW":
                mDisplayingJitsiScreen = true;
                break;
            case "INCOMING_CALL_HIDE":
                mDisplayingIncomingScreen = false;
                break;
            case "OUTGOING_CALL_HIDE":
                mDisplayingOutgoingScreen = false;
                break;
            case "JITSI_CALL_HIDE":
                mDisplayingJitsiScreen = false;
                break;
            default:
                break;
        }

        // True while any call screen is recorded as showing; for example, after an
        // INCOMING_CALL_SHOW job, a second ringing call sees true here and is ignored.
        Boolean isDisplayOtherScreen = mDisplayingOutgoingScreen | mDisplayingJitsiScreen | mDisplayingIncomingScreen;

        switch (action) {
            case "ringing":
                // When receive push notification -> Will auto display screen
                if (isValidIncomingCall(callInfo, isDisplayOtherScreen)) {
                    wakeDeviceUp(context, callInfo.getRingingDelayTimes());
                    updateIncomingCallScreen(context, intent);
                }
                break;
            case "start":
                // Outgoing takes precedence over incoming; with neither flag set the Jitsi screen
                // is started even if its own flag is false.
                if (mDisplayingOutgoingScreen) {
                    updateOutgoingCallScreen(context, intent);
                } else if (mDisplayingIncomingScreen) {
                    updateIncomingCallScreen(context, intent);
                } else {
                    updateJitsiScreen(context, intent);
                }
                break;
            case "invite":
                // An invite opens the outgoing screen only when no call screen is showing, so it
                // never replaces an active one.
                if (!isDisplayOtherScreen) {
                    updateOutgoingCallScreen(context, intent);
                }
                break;
            case "end":
                // Unlike start, end is delivered only to a screen recorded as showing; with no
                // flag set nothing is launched.
                if (mDisplayingOutgoingScreen) {
                    updateOutgoingCallScreen(context, intent);
                } else if (mDisplayingIncomingScreen) {
                    updateIncomingCallScreen(context, intent);
                } else if (mDisplayingJitsiScreen) {
                    updateJitsiScreen(context, intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * timeout is the ringing delay in milliseconds, the same value the incoming screen uses for
     * its own timeout.
     */
    protected void wakeDeviceUp(Context context, long timeout) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive replaces isScreenOn from API 20 (KITKAT_WATCH) onward.
        Boolean isScreenOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                ? pm.isScreenOn()
                : pm.isInteractive();

        if (!isScreenOn) {
            // The lock is taken only when the screen is off. ACQUIRE_CAUSES_WAKEUP turns the
            // screen on until the ring times out.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "com.example.callapp:CallIntentService");
            wakeLock.acquire(timeout);
        }
    }

    protected Boolean isValidIncomingCall(CallInfo callInfo, Boolean isDisplayOtherScreen) {
        // A call may ring only if its ringing window hasn't expired and no other call screen is
        // showing.
        return !callInfo.isRingingExpired() && !isDisplayOtherScreen;
    }

    /**
     * Each update method starts its screen with every extra from the job's intent, so it receives
     * the same call data the service just processed.
     */
    protected void updateIncomingCallScreen(final Context context, Intent intent) {
        Intent incomingIntent = new Intent(context, IncomingCallActivity.class)
                .addFlags(CallKit.INTENT_FLAGS)
                .putExtras(intent.getExtras());
        context.startActivity(incomingIntent);
    }

    protected void updateOutgoingCallScreen(final Context context, Intent intent) {
        final Intent outgoingCallIntent = new Intent(context, OutgoingCallActivity.class)
                .addFlags(CallKit.INTENT_FLAGS)
                .putExtras(intent.getExtras());
        context.startActivity(outgoingCallIntent);
    }

    protected void updateJitsiScreen(Context context, Intent intent) {
        Intent jitsiCallIntent = new Intent(context, JitsiMeetNavigatorActivity.class)
                .addFlags(CallKit.INTENT_FLAGS)
                .putExtras(intent.getExtras());
        context.startActivity(jitsiCallIntent);
    }
}
