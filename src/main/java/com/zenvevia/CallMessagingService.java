/*
 * Passes every received push message straight to CallIntentService.enqueueWork without checking
 * its data, and does nothing else with it.
 */
package com.zenvevia;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each call push to CallIntentService.
 */
public class CallMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        CallIntentService.enqueueWork(this, remoteMessage);
    }
}
