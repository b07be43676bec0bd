/*
 * Wraps one call's string extras in a Bundle with typed getters, so pushes, the main app's intents
 * and the call screens share one set of keys. fromIntent accepts only bundles with a callId and a
 * status, and stamps createdAt on first read so the ringing timeout has a start.
 * estimateNextAction weighs the pushed status against the one setLocalStatus kept for that callId.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * CallInfo
 * - The call's Bundle, with the keys that push data, the main app and the call screens share
 */
public class CallInfo {
    private static final String PREFS_NAME = "com.zenvevia.CallStatus";
    // Statuses further to the right are further along the call.
    private static final List<String> STEPS = Arrays.asList("ringing", "start", "end");
    private final Bundle bundle;

    /**
     * The bundle is kept, not copied, so the createdAt stamp and setActivityStatus show up in the
     * intent that toIntent builds.
     */
    private CallInfo(Bundle bundle) {
        this.bundle = bundle;
        // A call without createdAt is timed from when it was first read.
        if (bundle.getString("createdAt") == null) {
            bundle.putString("createdAt", String.valueOf(System.currentTimeMillis()));
        }
    }

    public static CallInfo fromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        CallInfo callInfo = new CallInfo(extras);
        // Returns null when there are no extras, no callId or no status, so callers must check
        // before use.
        return callInfo.isValid() ? callInfo : null;
    }

    public Boolean isValid() {
        return getCallId() != null && bundle.getString("status") != null;
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    public String getCallId() {
        return bundle.getString("callId");
    }

    public String getDisplayName() {
        return bundle.getString("displayName");
    }

    public String getAvatar() {
        return bundle.getString("avatar");
    }

    public String getSubject() {
        return bundle.getString("subject");
    }

    public Boolean getGroup() {
        return Boolean.parseBoolean(bundle.getString("group"));
    }

    public long getRingingDelayTimes() {
        // Milliseconds; a missing key means 30000, and a non-numeric value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(bundle.getString("ringingDelayTimes", "30000"));
    }

    public String getJitsiUrl() {
        return bundle.getString("jitsiUrl");
    }

    public String getActivityStatus() {
        return bundle.getString("activityStatus", "");
    }

    public void setActivityStatus(String activityStatus) {
        bundle.putString("activityStatus", activityStatus);
    }

    public Boolean isRingingExpired() {
        long createdAt = Long.parseLong(bundle.getString("createdAt"));
        // Example: createdAt 1000 and the default delay make the call expired once the clock
        // passes 31000.
        return System.currentTimeMillis() > createdAt + getRingingDelayTimes();
    }

    public Boolean isTheSameCall(CallInfo other) {
        return getCallId().equals(other.getCallId());
    }

    public void setLocalStatus(String status, Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(getCallId(), status).apply();
    }

    /**
     * The pushed status, unless the status kept here for this call is further along, so a call
     * ended here never rings again and an accepted one goes on to start.
     */
    public String estimateNextAction(Context context) {
        String status = bundle.getString("status");
        String localStatus = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(getCallId(), null);
        // Example: a pushed ringing is step 0 and a local end is step 2, so end is returned. A
        // pushed invite counts as ringing. A status missing from STEPS is step -1, so a local one
        // never wins over a known pushed status.
        if (localStatus != null && step(localStatus) > step(status)) {
            return localStatus;
        }
        return status;
    }

    // invite is the caller's side of ringing.
    private static int step(String status) {
        return STEPS.indexOf("invite".equals(status) ? "ringing" : status);
    }
}
