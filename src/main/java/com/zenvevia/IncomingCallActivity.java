/*
 * Shows a full-screen incoming call over the lock screen, rings and vibrates by ringer mode, and
 * ends the call if nobody answers within the ringing delay. screenStatus holds the outcome: it
 * starts as INCOMING_CALL_SHOW and the first accept or reject changes it, after which further
 * presses and the timeout do nothing. Show and hide states reach CallIntentService through
 * broadcastScreenStatus, keeping its static display flags in step with this screen.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "@CallDebug/IncomingCall";
    /**
     * Both flags start false and are set from the ringer mode in onCreate before startVibrate and
     * startRingTone read them.
     */
    private Boolean enableRingtone = false;
    private Boolean enableVibrate = false;
    private Ringtone ringtone;
    private Vibrator mVibrator;
    private CallInfo callInfo;
    private String screenStatus;

    private ImageButton mAnswerBtn;
    private ImageButton mDeclineBtn;
    private CircularImageView mAvatarImg;
    private View mFirstRipple;
    private View mSecondRipple;
    private View mThirdRipple;
    private Handler mHandler = new Handler();

    /**
     * Posted in onCreate and removed in onStop, so the timeout fires only while the activity is
     * not stopped; the status check spares a call that was already answered or rejected.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW")) {
                // Handle Timeout
                callInfo.setLocalStatus("end", getApplicationContext());
                finish();
            }
        }
    };

    private void bindViews() {
        this.mAnswerBtn = findViewById(R.id.answerButton);
        this.mDeclineBtn = findViewById(R.id.declineButton);
        this.mAvatarImg  = findViewById(R.id.avatarImg);
        this.mFirstRipple  = findViewById(R.id.firstRipple);
        this.mSecondRipple = findViewById(R.id.secondRipple);
        this.mThirdRipple  = findViewById(R.id.thirdRipple);
    }

    /**
     * Runs one zoom animation per ripple view, staggered 500 ms apart: the first starts at once,
     * the second at 500 ms and the third at 1000 ms.
     */
    private void initAnimation() {
        Animation animFirstRipple  = AnimationUtils.loadAnimation(this, R.anim.zoom);
        final Animation animSecondRipple = AnimationUtils.loadAnimation(this, R.anim.zoom);
        final Animation animThirdRipple  = AnimationUtils.loadAnimation(this, R.anim.zoom);
        mFirstRipple.startAnimation(animFirstRipple);
        animFirstRipple.setAnimationListener(new RippleListener(mFirstRipple));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mSecondRipple.startAnimation(animSecondRipple);
                animSecondRipple.setAnimationListener(new RippleListener(mSecondRipple));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mThirdRipple.startAnimation(animThirdRipple);
                        animThirdRipple.setAnimationListener(new RippleListener(mThirdRipple));
                    }
                }, 500);
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive full-screen hides the system bars; the window flags that follow let the screen
        // appear over the keyguard and switch the display on.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        getWindow().addFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON
                | LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.incoming);
        bindViews();

        // Set before the listeners or the timeout can run, since all of them test it.
        screenStatus = "INCOMING_CALL_SHOW";

        callInfo = CallInfo.fromIntent(getIntent());
        this.callInfo.setLocalStatus("ringing", getApplicationContext());
        // Enqueues the call with INCOMING_CALL_SHOW, which sets the service's incoming flag so
        // that other ringing calls are ignored.
        broadcastScreenStatus("INCOMING_CALL_SHOW");

        // A failure while filling in the name, subject or avatar is only printed, and the screen
        // still goes on to ring.
        try {
            TextView txtDisplayName = findViewById(R.id.displayName);
            txtDisplayName.setText(callInfo.getDisplayName());

            if(callInfo.getGroup()) {
                TextView status = findViewById(R.id.incomingStatus);
                status.setText(callInfo.getSubject());
            }

            // Ripples start only once the avatar has loaded; on error no ripples run.
            Picasso.with(this).load(callInfo.getAvatar()).into(mAvatarImg, new Callback() {
                @Override
                public void onSuccess() {
                    initAnimation();
                }

                @Override
                public void onError() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int ringerMode = audioManager.getRingerMode();
            // Vibrate mode gives vibration only, normal mode gives vibration and ringtone, and
            // silent or any other mode gives neither.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    enableVibrate = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    enableVibrate = true;
                    enableRingtone = true;
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                default:
                    break;
            }
        }

        startVibrate();
        startRingTone();
        mHandler.postDelayed(mRunnable, this.callInfo.getRingingDelayTimes());

        this.mAnswerBtn.setOnClickListener(v -> onAcceptCall());
        this.mDeclineBtn.setOnClickListener(v -> onRejectCall());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CallInfo updateInfo = CallInfo.fromIntent(intent);
        // Only a valid update for this same call is acted on, and only an end action closes the
        // screen.
        if (updateInfo == null || !updateInfo.isValid()) {
            Log.d(TAG, "onNewIntent: Invalid updateInfo");
            return;
        }

        if (!callInfo.isTheSameCall(updateInfo)) {
            Log.d(TAG, "onNewIntent: Not the same callId");
            return;
        }

        String action = updateInfo.estimateNextAction(getApplicationContext());
        Log.d(TAG, "onNewIntent: action=" + action);

        switch (action) {
            case "end":
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Accept and reject change screenStatus first, so only a screen closed undecided marks the
        // call ended here. The hide broadcast is skipped when accept or reject has already sent
        // it.
        if (screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW")) {
            this.callInfo.setLocalStatus("end", getApplicationContext());
        }
        broadcastScreenStatus("INCOMING_CALL_HIDE");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sound, vibration and the pending timeout all stop whenever the activity stops, not only
        // when it is destroyed.
        stopRingTone();
        stopVibrate();
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onBackPressed() {
        onRejectCall();
    }

    private void startRingTone() {
        if (!this.enableRingtone) {
            return;
        }

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        this.ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        this.ringtone.play();
    }

    private void stopRingTone() {
        if (this.ringtone != null) {
            this.ringtone.stop();
            this.ringtone = null;
        }
    }

    private void startVibrate() {
        if (!this.enableVibrate) {
            return;
        }

        // Off/on durations in milliseconds: no delay, vibrate 1 s, pause 2 s, vibrate 1 s, pause 2
        // s; repeat index 0 loops this 6 s pattern until stopVibrate cancels it.
        long[] pattern = { 0, 1000, 2000, 1000, 2000 };
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                //deprecated in API 26
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    private void stopVibrate() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    /**
     * Compares against the call's stored activity status, so a repeated newStatus enqueues
     * nothing; for example, a second INCOMING_CALL_HIDE sends no job. Otherwise the status is
     * written into callInfo and the whole call is enqueued.
     */
    private void broadcastScreenStatus(String newStatus) {
        if (callInfo == null) {
            Log.d(TAG, "broadcastScreenStatus: Invalid call Info");
            return;
        }

        String status = this.callInfo.getActivityStatus();
        if (newStatus.equals(status)) {
            return;
        }

        this.callInfo.setActivityStatus(newStatus);
        CallIntentService.enqueueWork(getApplicationContext(), this.callInfo.toIntent());
    }

    /**
     * Accept marks the call started, tells the service the incoming screen is hidden, then hands
     * the call to the Jitsi screen before closing.
     */
    private void onAcceptCall() {
        if (!screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW"))
            return;
        Log.d(TAG, "onAcceptCall");
        screenStatus = "accept";
        callInfo.setLocalStatus("start", getApplicationContext());
        broadcastScreenStatus("INCOMING_CALL_HIDE");
        CallKit.startActivity(callInfo, JitsiMeetNavigatorActivity.class, getApplicationContext());
        finish();
    }

    /**
     * Reject marks the call ended, hides the screen in the service and reports reject for this
     * call id through CallKit.
     */
    private void onRejectCall() {
        if (!screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW"))
            return;
        Log.d(TAG, "onRejectCall");
        screenStatus = "reject";
        callInfo.setLocalStatus("end", getApplicationContext());
        broadcastScreenStatus("INCOMING_CALL_HIDE");
        CallKit.reportCallStatus(callInfo.getCallId(), "reject", getApplicationContext());
        finish();
    }

}
