/*
 * Helpers shared by the call screens: they turn a push's data map into the Bundle that CallInfo
 * reads, launch a screen with the call's extras, and tell the main app about a status change
 * through an in-app broadcast.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * CallKit
 * - Starts call screens and reports call statuses to the main app
 */
public class CallKit {
    /**
     * NEW_TASK lets an application Context start an activity. SINGLE_TOP hands a call to a screen
     * already on top through onNewIntent instead of opening another.
     */
    public static final Integer INTENT_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    public static Bundle getBundleFromRemote(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static void startActivity(CallInfo callInfo, Class<?> activityClass, Context context) {
        context.startActivity(callInfo.toIntent().setClass(context, activityClass).addFlags(INTENT_FLAGS));
    }

    /**
     * Sent within this app only; the main app relays it to the other side of the call.
     */
    public static void reportCallStatus(String callId, String status, Context context) {
        context.sendBroadcast(new Intent("com.zenvevia.CALL_STATUS")
                .setPackage(context.getPackageName())
                .putExtra("callId", callId)
                .putExtra("status", status));
    }
}
