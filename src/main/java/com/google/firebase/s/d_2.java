package com.google.firebase.s;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.t;
import com.google.firebase.components.y;
import com.google.firebase.t.b;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the global and SDK-specific heartbeats.
 */
public class d_2 implements f_2 {
  private static final ThreadFactory b =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  private b<g_2> a_4;

  private d_2(Context context, Set<e_2> heartbeatProviders) {
    this(
        new y<>(() -> g_2.a(context)),
        heartbeatProviders,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            b));
  }

  d_2(
      b<g_2> storageProvider,
      Set<e_2> heartbeatProviders,
      Executor backgroundExecutor) {
    this.a_4 = storageProvider;
  }

  public static m<f_2> b() {
    m.b builder = m.a(f_2.class);
    builder.b(t.j(Context.class));
    builder.b(t.k(e_2.class));
    builder.f(container -> new d_2(container.a(Context.class), container.b(e_2.class)));
    return builder.d();
  }

  @Override
  public f_2.a a(String heartbeatType) {
    long now = System.currentTimeMillis();
    boolean isStoredSdkHeartbeat = this.a_4.get().d(heartbeatType, now);
    boolean isStoredGlobalHeartbeat = this.a_4.get().c(now);
    if (isStoredSdkHeartbeat && isStoredGlobalHeartbeat) {
      return f_2.a.COMBINED;
    } else if (isStoredGlobalHeartbeat) {
      return f_2.a.GLOBAL;
    } else {
      return isStoredSdkHeartbeat ? f_2.a.SDK : f_2.a.NONE;
    }
  }
}
