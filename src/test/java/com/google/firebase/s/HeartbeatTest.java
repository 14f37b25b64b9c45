/*
 * Checks the heartbeat component that a ComponentRuntime yields for f_2 when built from the app
 * Context and d_2.b(), and the Kotlin version call in com.google.firebase.v.f_2. Each a call takes
 * an SDK key and answers which of its day and the global day are new, as recorded in the
 * "FirebaseAppHeartBeat" preferences.
 */
package com.google.firebase.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import kotlin.KotlinVersion;

/** The heartbeat component and the Kotlin version call. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void heartbeatsAreCodedPerSdkAndDay() {
        // Runs component work on the calling thread, with no registrars, and registers the app
        // context next to d_2.b().
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), d_2.b());
        f_2 heartbeats = runtime.get(f_2.class);
        assertTrue(heartbeats instanceof d_2);

        // The first fire-fcm call marks both days as new; a repeat marks neither. fire-iid is then
        // new only for itself, since the global day is already recorded. After fire-global is set
        // to an earlier day, only the global day is new for fire-fcm.
        assertEquals(f_2.a.COMBINED, heartbeats.a("fire-fcm"));
        assertEquals(f_2.a.NONE, heartbeats.a("fire-fcm"));
        assertEquals(f_2.a.SDK, heartbeats.a("fire-iid"));
        // A new day for the global heartbeat only.
        context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit()
                .putString("fire-global", "2000-01-01").commit();
        assertEquals(f_2.a.GLOBAL, heartbeats.a("fire-fcm"));
    }

    @Test
    public void kotlinVersionIsReported() {
        // The call returns KotlinVersion.CURRENT as text.
        assertEquals(KotlinVersion.CURRENT.toString(), com.google.firebase.v.f_2.a());
    }
}
