/*
 * Robolectric tests of the push inbox on top of StorefrontHarness. An FCM message to
 * ArzoonMessagingService is expected to enqueue unique work named after the binding, and that work
 * or PushSyncJob calls PushNotifications.poll. Each poll reads the server inbox for the stored
 * binding, shows one notification per item on arzoon_orders, and advances the stored cursor. The
 * helpers deliver a message, read the expedited flag, and run work by marking its constraints met.
 * Tapping a notification must open MainActivity on the item's page.
 */
package com.bririlix.arzoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

/** Jobs 5 to 8: push signal, inbox to notifications, periodic sync, opening a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest extends StorefrontHarness {
  private static final String ORDER = "/?page=order&code=AZ0123456789ABCDEF01";

  private String binding() {
    return prefs().getString("binding", "");
  }

  private long cursor() {
    return prefs().getLong("cursor", -1);
  }

  /** FCM delivers a message to the app's messaging service; returns the work it enqueued. */
  private List<WorkInfo> signal(String kind, String binding, int priority) throws Exception {
    Robolectric.buildService(ArzoonMessagingService.class).create().get().onMessageReceived(
        new RemoteMessage(Map.of("kind", kind, "binding", binding), priority));
    // Because unique work is named after the binding, an empty list means the message enqueued
    // nothing.
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork("arzoon-push-" + binding).get();
  }

  private boolean expedited(WorkInfo work) {
    // Reads the expedited flag from the stored WorkSpec through WorkManagerImpl's work database.
    return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
        .getWorkSpec(work.getId().toString()).expedited;
  }

  /** Runs the work as WorkManager would once the network is there; returns its state. */
  private WorkInfo.State run(WorkInfo work) throws Exception {
    // Under the harness's SynchronousExecutor the worker runs during this call, so the state read
    // next already reflects that run.
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
    return WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState();
  }

  @Test
  public void pollShowsEachItemOnceAndMovesTheCursor() throws Exception {
    signIn("alice");
    server.postOrder("alice", "Order paid", "AZ01 is paid", ORDER);
    server.postOrder("alice", "Order sent", "AZ01 is on its way", ORDER);
    // The two items posted for alice get ids 1 and 2, so both are shown in order and the cursor
    // ends at 2.
    assertTrue(PushNotifications.poll(app));
    List<Notification> shown = shown();
    assertEquals(2, shown.size());
    assertEquals("Order paid", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("AZ01 is paid", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    assertEquals("arzoon_orders", shown.get(0).getChannelId());
    assertEquals(2, cursor());

    // With the cursor rewound to 0, the server returns ids 1 and 2 again, yet the shown total must
    // stay at 2.
    prefs().edit().putLong("cursor", 0).commit();
    assertTrue(PushNotifications.poll(app));
    assertEquals(2, shown().size());
  }

  @Test
  public void pollReadsThreePagesOfTenAtMost() throws Exception {
    signIn("alice");
    // Thirty-one items are posted. The first poll reads the pages after 0, 10 and 20 and stops
    // with the cursor at 30, which leaves item 31 for the second poll.
    for (int order = 1; order <= 31; order++) server.postOrder("alice", "Order " + order, "", ORDER);
    assertTrue(PushNotifications.poll(app));
    assertEquals(30, shown().size());
    assertEquals(30, cursor());
    assertTrue(PushNotifications.poll(app));
    assertEquals(31, shown().size());
  }

  @Test
  public void pollKeepsTheCursorOnForeignPagesBadItemsAndFailures() throws Exception {
    signIn("alice");
    String binding = binding();
    // With a null value, org.json's put drops the body key, and the poll must report failure for
    // such an item.
    server.postOrder("alice", "Order paid", null, ORDER);
    assertFalse(PushNotifications.poll(app));

    // The stored binding no longer matches the one the server names in its reply. The page counts
    // as foreign, so poll returns true without moving the cursor.
    prefs().edit().putString("binding", "another").commit();
    assertTrue(PushNotifications.poll(app));
    prefs().edit().putString("binding", binding).commit();
    // Every call is now answered 503, so poll returns false. Across all three cases the cursor
    // stays at 0 and nothing is shown.
    server.down = true;
    assertFalse(PushNotifications.poll(app));
    assertEquals(0, cursor());
    assertTrue(shown().isEmpty());
  }

  @Test
  public void highPrioritySignalRunsExpeditedWork() throws Exception {
    signIn("alice");
    server.postOrder("alice", "Order paid", "AZ01 is paid", ORDER);
    // A high-priority message for the stored binding is expected to enqueue exactly one expedited
    // work tagged arzoon-push.
    List<WorkInfo> work = signal("arzoon-sync", binding(), RemoteMessage.PRIORITY_HIGH);
    assertEquals(1, work.size());
    assertTrue(work.get(0).getTags().contains("arzoon-push"));
    assertTrue(expedited(work.get(0)));
    assertEquals(WorkInfo.State.SUCCEEDED, run(work.get(0)));
    assertEquals(1, shown().size());

    // A normal-priority signal appends unexpedited work behind the finished expedited one.
    for (WorkInfo next : signal("arzoon-sync", binding(), RemoteMessage.PRIORITY_NORMAL)) {
      // Only the earlier, finished work may be expedited; any work still pending from this signal
      // must not be.
      assertEquals(next.getState() == WorkInfo.State.SUCCEEDED, expedited(next));
    }
  }

  @Test
  public void signalsForOtherBindingsOrKindsAreDropped() throws Exception {
    signIn("alice");
    assertTrue(signal("arzoon-sync", "another", RemoteMessage.PRIORITY_HIGH).isEmpty());
    assertTrue(signal("other", binding(), RemoteMessage.PRIORITY_HIGH).isEmpty());
  }

  @Test
  public void failingPollRetriesUntilItsSixthRun() throws Exception {
    signIn("alice");
    server.down = true;
    int calls = server.ops.size();
    WorkInfo work = signal("arzoon-sync", binding(), RemoteMessage.PRIORITY_HIGH).get(0);
    WorkInfo.State state = WorkInfo.State.ENQUEUED;
    // The loop runs at most ten times and stops once the work leaves ENQUEUED. It must end FAILED
    // after six server calls, one per run.
    for (int runs = 0; runs < 10 && state == WorkInfo.State.ENQUEUED; runs++) state = run(work);
    assertEquals(WorkInfo.State.FAILED, state);
    assertEquals(calls + 6, server.ops.size());
  }

  @Test
  public void staleBindingEndsWithoutARequest() throws Exception {
    signIn("alice");
    int calls = server.ops.size();
    // A binding other than the stored one must end SUCCEEDED without any call to the server.
    PushInboxWorker.enqueue(app, "stale", true);
    WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("arzoon-push-stale").get().get(0);
    assertEquals(WorkInfo.State.SUCCEEDED, run(work));
    assertEquals(calls, server.ops.size());
  }

  @Test
  public void periodicJobPollsAndFinishes() throws Exception {
    signIn("alice");
    server.postOrder("alice", "Order paid", "AZ01 is paid", ORDER);
    assertEquals(PushSyncJob.class.getName(), jobs().getPendingJob(8201).getService().getClassName());
    PushSyncJob job = Robolectric.buildService(PushSyncJob.class).create().get();
    // The parameters are built through the full constructor with only job id 8201 set. True means
    // the poll goes on asynchronously on PushNotifications.IO.
    assertTrue(job.onStartJob(new JobParameters(null, "", 8201, null, null, null, 0, false, false,
        false, null, null, null)));
    // After settle, jobFinished has run, and because the poll succeeded it must not ask for a
    // reschedule.
    settle();
    assertEquals(1, shown().size());
    ShadowJobService finished = shadowOf(job);
    assertTrue(finished.getIsJobFinished());
    assertFalse(finished.getIsRescheduleNeeded());
  }

  @Test
  public void tappingANotificationOpensItsPage() throws Exception {
    signIn("alice");
    server.postOrder("alice", "Order paid", "AZ01 is paid", ORDER);
    server.postOrder("alice", "Offer", "Elsewhere", "https://elsewhere.example/");
    PushNotifications.poll(app);
    assertEquals("https://dev.storefront.example/?page=order&code=AZ0123456789ABCDEF01", tap(0));
    // The item with a foreign absolute URL opens the home page instead.
    assertEquals("https://dev.storefront.example/", tap(1));
  }

  private String tap(int index) throws Exception {
    Notification notification = shown().get(index);
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // Sending the content PendingIntent starts an activity that Robolectric records. Its intent is
    // then replayed into a new MainActivity to read the URL it loaded.
    notification.contentIntent.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    return MainActivityTest.loadedUrl(started);
  }
}
