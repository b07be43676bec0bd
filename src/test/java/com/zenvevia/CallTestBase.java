/*
 * Base for the call tests. It runs them under Robolectric and swaps in a JobScheduler shadow that
 * records the intent of every enqueued work item. runWork hands those intents to one
 * CallIntentService in order. send builds a call bundle, enqueues it, runs it and returns the
 * activity it started.
 */
package com.zenvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** Plays the JobScheduler's part: work enqueued for CallIntentService is kept until runWork(). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTestBase.WorkRecorder.class)
public abstract class CallTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkRecorder extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so the shadow that Robolectric creates and the tests see one list; cleared
         * before each test.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    @Before
    public void clearWork() {
        WorkRecorder.WORK.clear();
        // Called on a throwaway instance, so any call state the service keeps beyond one instance
        // starts empty in every test.
        new CallIntentService().onStopCurrentWork();
    }

    protected void runWork() {
        CallIntentService service = Robolectric.buildService(CallIntentService.class).create().get();
        // Checked on each pass, so work added while an item is handled also runs, first in first
        // out.
        while (!WorkRecorder.WORK.isEmpty()) {
            service.onHandleWork(WorkRecorder.WORK.remove(0));
        }
    }

    /** Hands a call to the service as the main app does; returns the screen it starts. */
    protected Intent send(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        CallIntentService.enqueueWork(app, bundle);
        runWork();
        // Returns null when nothing started; reading it also takes the intent off the queue of
        // started activities.
        return shadowOf(app).getNextStartedActivity();
    }

    protected void assertScreen(Class<?> screen, Intent started) {
        org.junit.Assert.assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    protected String nextAction(Intent intent) {
        return CallInfo.fromIntent(intent).estimateNextAction(app);
    }
}
