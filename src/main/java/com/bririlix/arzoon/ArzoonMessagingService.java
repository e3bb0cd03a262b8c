/*
 * Bridges Firebase messaging callbacks into PushNotifications: a refreshed token is handed to
 * tokenChanged, and a sync message whose binding matches the stored one enqueues PushInboxWorker,
 * expedited when the push arrived at high priority.
 */
package com.bririlix.arzoon;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ArzoonMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    PushNotifications.tokenChanged(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // payload فقط یک سیگنال است؛ محتوای اعلان جداگانه از بک‌اند دریافت می‌شود.
    if ("arzoon-sync".equals(message.getData().get("kind"))) {
      String binding = message.getData().get("binding");
      // A missing, empty or mismatched binding is dropped, so a push aimed at an earlier binding
      // never starts a fetch.
      if (binding == null || binding.isEmpty() ||
          !binding.equals(PushNotifications.prefs(this).getString("binding", ""))) {
        return;
      }
      PushInboxWorker.enqueue(this, binding, message.getPriority() == RemoteMessage.PRIORITY_HIGH);
    }
  }
}
