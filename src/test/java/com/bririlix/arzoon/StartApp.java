/*
 * Starts the app the way a launcher would. It asks the package manager for the launch intent and
 * builds whichever activity class that intent names with Robolectric. It then prints the
 * application class, the activity and the URL the activity's WebView last loaded. It reads the
 * WebView through MainActivityTest.webView, so the launched activity must lay one out first.
 */
package com.bririlix.arzoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, kept out of the test run: ArzoonApplication created, the launcher activity
 * launched as the launcher does, and the URL its WebView loaded printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    System.out.println(context.getClass().getSimpleName() + " started " + activity.getLocalClassName()
        + ", which loaded " + shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl());
  }
}
