/*
 * Registers a heartbeat component under the interface f_2 and answers, for a heartbeat type, which
 * kind of heartbeat to report. The component container supplies the Context and the
 * HeartBeatConsumer set to the factory. The storage object g_2 is built lazily from the Context on
 * first use. Each query asks storage two yes/no questions with the same timestamp. It then
 * combines the answers into COMBINED, GLOBAL, SDK or NONE.
 */
package com.google.firebase.s;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;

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
  private static final ThreadFactory THREAD_FACTORY =
      runnable -> new Thread(runnable, "heartbeat-information-executor");

  /**
   * Lazy wrapper, so g_2.a(context) runs on the first get() and the result is reused after that.
   */
  private Provider<g_2> storageProvider;

  private d_2(Context context, Set<HeartBeatConsumer> heartbeatProviders) {
    this(
        new Lazy<>(() -> g_2.a(context)),
        heartbeatProviders,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            THREAD_FACTORY));
  }

  d_2(
      Provider<g_2> storageProvider,
      Set<HeartBeatConsumer> heartbeatProviders,
      Executor backgroundExecutor) {
    this.storageProvider = storageProvider;
  }

  public static Component<f_2> b() {
    Component.Builder<f_2> builder = Component.builder(f_2.class);
    builder.add(Dependency.required(Context.class));
    builder.add(Dependency.setOf(HeartBeatConsumer.class));
    // The factory runs only once the required Context and the HeartBeatConsumer set are available
    // from the container.
    builder.factory(container -> new d_2(container.get(Context.class), container.setOf(HeartBeatConsumer.class)));
    return builder.build();
  }

  @Override
  public f_2.a a(String heartbeatType) {
    long now = System.currentTimeMillis();
    // Both storage calls always run, with no short-circuit, and share the single timestamp now.
    // Example: d true and c false gives SDK, and both true gives COMBINED.
    boolean isStoredSdkHeartbeat = this.storageProvider.get().d(heartbeatType, now);
    boolean isStoredGlobalHeartbeat = this.storageProvider.get().c(now);
    if (isStoredSdkHeartbeat && isStoredGlobalHeartbeat) {
      return f_2.a.COMBINED;
    } else if (isStoredGlobalHeartbeat) {
      return f_2.a.GLOBAL;
    } else {
      return isStoredSdkHeartbeat ? f_2.a.SDK : f_2.a.NONE;
    }
  }
}
