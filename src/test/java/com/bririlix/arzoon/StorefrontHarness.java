/*
 * Base class for the push tests. Before each test it starts or empties the shared
 * StorefrontServer, grants notification permission, and sets up a test WorkManager that runs work
 * on the calling thread. It then opens MainActivity. signIn and report play the page's part: they
 * set the session cookie for the home URL and call syncSession on the object registered as
 * ArzoonPush, then wait for PushNotifications.IO. The other helpers read the push preferences, the
 * JobScheduler and the notifications Robolectric recorded.
 */
package com.bririlix.arzoon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import example.storefront.StorefrontServer;

import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Android joins it, beside the storefront stand-in: notifications allowed, WorkManager
 * initialized as androidx.startup would, and MainActivity open on the home page.
 */
abstract class StorefrontHarness {
  final Application app = RuntimeEnvironment.getApplication();
  StorefrontServer server;
  MainActivity page;
  /** The signed-in session: cookie and csrf. */
  String[] session;

  @Before
  public void openApp() throws Exception {
    server = StorefrontServer.start();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    page = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Plays the storefront page: it signs in, then reports the session with its cookie. */
  void signIn(String account) throws Exception {
    session = server.signIn(account);
    CookieManager.getInstance().setCookie(BuildConfig.HOME_URL, session[0]);
    report(account, session[1]);
  }

  void report(String account, String csrf) throws Exception {
    ((MainActivity) shadowOf(MainActivityTest.webView(page)).getJavascriptInterface("ArzoonPush"))
        .syncSession(account, csrf);
    settle();
  }

  /** Waits until PushNotifications.IO has run all that is queued. */
  static void settle() throws Exception {
    // This relies on IO running its tasks in order, one at a time; otherwise earlier tasks could
    // still be running when this returns.
    PushNotifications.IO.submit(() -> { }).get();
  }

  SharedPreferences prefs() {
    return PushNotifications.prefs(app);
  }

  JobScheduler jobs() {
    return app.getSystemService(JobScheduler.class);
  }

  List<Notification> shown() {
    return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
  }
}
