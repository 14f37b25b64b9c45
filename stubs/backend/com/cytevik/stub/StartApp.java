package com.cytevik.stub;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the backend stand-in, launches the app's launcher
 * activity under Robolectric, follows the app to the screen it settles on and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        BackendStub.start();
        Intent launcher = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.cytevik.app");
        Activity screen = AppRunner.follow(AppRunner.open(launcher));
        System.out.println("== The app settled on: " + AppRunner.describe(screen));
    }
}
