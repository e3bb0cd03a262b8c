/*
 * Robolectric tests of how the session that the page reports through ArzoonPush binds and unbinds
 * this installation with the push API. Each test signs in through StorefrontHarness. It then
 * checks the server's recorded ops and bindings, and the binding, account and installation kept in
 * the push preferences. It also checks periodic job 8201, the queued arzoon-push work and the
 * notifications. The cases are: one bind per session, no bind when the server reports FCM off or
 * gets a wrong csrf, full clean-up on sign-out, replacement on an account switch, and a rotated
 * token that reaches the server and forces a new bind.
 */
package com.bririlix.arzoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import example.storefront.StorefrontServer.Binding;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 4: bind on sign-in, sign-out and account switch, token rotation. */
@RunWith(RobolectricTestRunner.class)
public class PushSessionTest extends StorefrontHarness {
  @Test
  public void signInBindsOnceAndSchedules() throws Exception {
    signIn("alice");
    String binding = prefs().getString("binding", "");
    Binding bound = server.bindings.get(binding);
    assertEquals("alice", bound.account);
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), bound.token);
    assertEquals("alice", prefs().getString("account", ""));
    assertNotNull(jobs().getPendingJob(8201));
    assertTrue(server.ops.contains("inbox"));

    // Reporting the same account and csrf again must not bind a second time.
    report("alice", session[1]);
    assertEquals(1, Collections.frequency(server.ops, "bind"));
  }

  @Test
  public void nothingIsBoundWhenFcmIsOffOrTheCsrfIsWrong() throws Exception {
    server.fcmEnabled = false;
    signIn("alice");
    assertFalse(server.ops.contains("bind"));

    server.fcmEnabled = true;
    // The forged csrf still reaches the server as one bind, which the server refuses with 403. So
    // nothing is stored and no job is scheduled.
    report("alice", "forged");
    assertEquals(1, Collections.frequency(server.ops, "bind"));
    assertTrue(server.bindings.isEmpty());
    assertEquals("", prefs().getString("binding", ""));
    assertNull(jobs().getPendingJob(8201));
  }

  @Test
  public void signOutDropsTheBindingEverywhere() throws Exception {
    signIn("alice");
    String installation = prefs().getString("installation", "");
    PushInboxWorker.enqueue(app, prefs().getString("binding", ""), false);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Notification notification = new Notification.Builder(app, "arzoon_orders")
        .setSmallIcon(R.drawable.ic_notification).build();
    manager.notify("arzoon-order", 1, notification);
    manager.notify("other", 2, notification);

    // An empty account and csrf mean sign-out. The binding and account are cleared but the
    // installation is kept, the job and the tagged work are cancelled, and only the notification
    // tagged arzoon-order is removed.
    report("", "");
    assertTrue(server.bindings.isEmpty());
    assertEquals("", prefs().getString("binding", ""));
    assertEquals("", prefs().getString("account", ""));
    assertEquals(installation, prefs().getString("installation", ""));
    assertNull(jobs().getPendingJob(8201));
    assertEquals(WorkInfo.State.CANCELLED,
        WorkManager.getInstance(app).getWorkInfosByTag("arzoon-push").get().get(0).getState());
    assertEquals(1, manager.getActiveNotifications().length);
    assertEquals("other", manager.getActiveNotifications()[0].getTag());
  }

  @Test
  public void anotherAccountReplacesTheBinding() throws Exception {
    signIn("alice");
    String first = prefs().getString("binding", "");
    signIn("bob");
    // Switching accounts unbinds alice's binding, so only bob's is left on the server.
    assertTrue(server.ops.contains("unbind"));
    assertEquals(1, server.bindings.size());
    String second = prefs().getString("binding", "");
    assertNotEquals(first, second);
    assertEquals("bob", server.bindings.get(second).account);
    assertEquals("bob", prefs().getString("account", ""));
  }

  @Test
  public void rotatedTokenReachesTheServerAndForcesTheNextBind() throws Exception {
    signIn("alice");
    Robolectric.buildService(ArzoonMessagingService.class).create().get().onNewToken("rotated");
    settle();
    assertEquals("rotated", server.bindings.get(prefs().getString("binding", "")).token);

    // After the rotation, the same session report must bind again, making two binds in all.
    report("alice", session[1]);
    assertEquals(2, Collections.frequency(server.ops, "bind"));
  }
}
