/*
 * Robolectric tests of how MainActivity starts. The helpers take the WebView out of the activity's
 * content view and read the last URL that Robolectric's shadow saw it load; PushInboxTest and
 * StartApp reuse them. One test checks that only a recognized order path with an uppercase code is
 * loaded, and that null or another host falls back to the home URL. The other checks that the
 * first start asks for notification permission. It also checks that resuming creates the orders
 * channel and periodic job 8201 only once a binding is stored.
 */
package com.bririlix.arzoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the start shows the storefront and resumes push. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** The WebView that the activity shows. */
  static WebView webView(Activity activity) {
    // This assumes the WebView is the first child that setContentView placed under
    // android.R.id.content.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The URL that MainActivity's WebView loads when the intent starts it. */
  static String loadedUrl(Intent intent) {
    return shadowOf(webView(Robolectric.buildActivity(MainActivity.class, intent).setup().get()))
        .getLastLoadedUrl();
  }

  private String loadedUrl(String url) {
    return loadedUrl(new Intent(app, MainActivity.class).putExtra("url", url));
  }

  @Test
  public void loadsKnownPagesElseHome() {
    assertEquals("https://dev.storefront.example/", loadedUrl((String) null));
    assertEquals("https://dev.storefront.example/?page=order&code=AZ0123456789ABCDEF01",
        loadedUrl("/?page=order&code=AZ0123456789ABCDEF01"));
    // The path is the accepted one except for lowercase letters in the code, and it still falls
    // back home.
    assertEquals("https://dev.storefront.example/", loadedUrl("/?page=order&code=AZ0123456789abcdef01"));
    assertEquals("https://dev.storefront.example/", loadedUrl("https://elsewhere.example/?page=home"));
  }

  @Test
  public void resumesPushOnlyWithStoredBinding() {
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // Permission is now granted but no binding is stored, so this start must neither create the
    // channel nor schedule anything.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(scheduler.getAllPendingJobs().isEmpty());
    assertNull(notifications.getNotificationChannel("arzoon_orders"));

    PushNotifications.prefs(app).edit().putString("binding", "b1").commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    assertNotNull(notifications.getNotificationChannel("arzoon_orders"));
    JobInfo job = scheduler.getPendingJob(8201);
    assertEquals(PushSyncJob.class.getName(), job.getService().getClassName());
    // Fifteen minutes in milliseconds, which is JobScheduler's minimum period for a periodic job.
    assertEquals(15 * 60 * 1000, job.getIntervalMillis());
  }
}
