package com.google.firebase.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.components.m;
import com.google.firebase.components.n;
import com.google.firebase.components.t;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.KotlinVersion;

/** Job 17: the heartbeat component and the Kotlin version call. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void heartbeatsAreCodedPerSdkAndDay() {
        m<f_2> component = d_2.b();
        assertEquals(f_2.class, component.c());
        assertEquals(new HashSet<>(Arrays.asList(t.j(Context.class), t.k(e_2.class))), component.e());

        f_2 heartbeats = component.g().a(new n() {
            @Override
            public <T> T a(Class<T> anInterface) {
                return anInterface.cast(context);
            }

            @Override
            public <T> Set<T> b(Class<T> anInterface) {
                return Collections.emptySet();
            }
        });
        assertTrue(heartbeats instanceof d_2);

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
        assertEquals(KotlinVersion.CURRENT.toString(), com.google.firebase.v.f_2.a());
    }
}
