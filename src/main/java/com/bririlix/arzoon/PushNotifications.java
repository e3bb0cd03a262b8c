/*
 * Keeps this device bound to the backend's push service and turns inbox items into system
 * notifications. syncSession runs config, FCM token and bind on the IO thread, disable drops the
 * binding and queues an unbind, and tokenChanged rotates the token. poll pages through the server
 * inbox from a stored cursor and is called from PushInboxWorker after pushes and after binding.
 * Durable state lives in the arzoon_push preferences, and a generation counter guarded by LOCK
 * lets an account switch or disable invalidate a bind still in flight.
 */
package com.bririlix.arzoon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushNotifications {
  /**
   * JobScheduler id used by schedule and by the cancel in disable; scheduling again with the same
   * id replaces the existing job.
   */
  private static final int JOB = 8201;
  // Single background thread for all push network calls.
  static final ExecutorService IO = Executors.newSingleThreadExecutor();
  /**
   * Guards generation, sessionAccount and the preference read-then-write steps that bind, disable,
   * tokenChanged and poll run on different threads.
   */
  private static final Object LOCK = new Object();
  /**
   * Raised on every account change and on every disable; a bind task captures it and gives up once
   * it differs, e.g. a login as another account while the first bind waits for its token.
   */
  private static int generation;
  /**
   * Account of the latest syncSession in this process; disable resets it to empty, so the next
   * sync always opens a new generation.
   */
  private static String sessionAccount = "";

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("arzoon_push", Context.MODE_PRIVATE);
  }

  /**
   * True only when notifications can be posted: the POST_NOTIFICATIONS grant is checked on Android
   * 13 and later, the user's app-level switch on Android 7 and later, and older versions skip each
   * check.
   */
  static boolean allowed(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            context.getSystemService(NotificationManager.class).areNotificationsEnabled());
  }

  static void configure(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // کانال قدیمی foreground حذف می‌شود.
      context.getSystemService(NotificationManager.class).deleteNotificationChannel("pushy_foreground_service");
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel whose id already exists keeps the user's settings for it, so this can
      // run on every resume and bind; the name and description are shown in system settings.
      NotificationChannel channel = new NotificationChannel("arzoon_orders",
          "\u0633\u0641\u0627\u0631\u0634\u200c\u0647\u0627 \u0648 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a\u200c\u0647\u0627",
          NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("\u0627\u0639\u0644\u0627\u0646 \u0633\u0641\u0627\u0631\u0634\u200c\u0647\u0627 \u0648 \u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0645\u0631\u062a\u0628\u0637 \u0628\u0627 \u062d\u0633\u0627\u0628 \u0634\u0645\u0627");
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  static void resume(Context context) {
    // Re-arms an existing binding by recreating the channel and the periodic job; scheduling
    // failures are swallowed so callers never see an exception.
    if (!prefs(context).getString("binding", "").isEmpty() && allowed(context)) {
      configure(context);
      try { schedule(context); } catch (Exception ignored) {}
    }
  }

  static void syncSession(Context callerContext, String account, String csrf, String cookie) {
    Context context = callerContext.getApplicationContext();
    // An empty account means signed out and disables push; a different previously stored account
    // is unbound before the new one is bound.
    if (account.isEmpty()) { disable(context); return; }
    String old = prefs(context).getString("account", "");
    if (!old.isEmpty() && !old.equals(account)) disable(context);
    if (!allowed(context)) return;

    int activation;
    synchronized (LOCK) {
      // Only a change of account opens a new generation, so repeated syncs for the same account
      // leave an earlier bind in progress valid.
      if (!account.equals(sessionAccount)) { generation++; sessionAccount = account; }
      activation = generation;
    }
    // Fast path: a stored token, a matching account and a bind less than 15 minutes (900000 ms)
    // old skip the bind round trip and only re-arm and poll; tokenChanged sets bound_at to 0 to
    // force a full bind next time.
    if (!prefs(context).getString("fcm_token", "").isEmpty() &&
        account.equals(prefs(context).getString("account", "")) &&
        System.currentTimeMillis() - prefs(context).getLong("bound_at", 0) < 15 * 60 * 1000) {
      resume(context);
      IO.execute(() -> poll(context));
      return;
    }
    IO.execute(() -> {
      try {
        // config is fetched with the web session cookie; if FCM is not enabled the task stops
        // without touching stored state.
        JSONObject config = request("config", null, "", cookie);
        if (!config.optBoolean("fcm_enabled")) return;
        // Each comparison of activation with generation happens under LOCK, so a disable or
        // account switch in between stops this task instead of letting it write stale state.
        synchronized (LOCK) { if (activation != generation) return; configure(context); }
        // توکن FCM با timeout کوتاه گرفته می‌شود.
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
        String installation;
        String secret;
        synchronized (LOCK) {
          if (activation != generation) return;
          installation = prefs(context).getString("installation", "");
          secret = prefs(context).getString("secret", "");
          // The first bind on an install creates a random installation id and a 32-byte secret as
          // 64 hex characters (piece & 0xff turns byte -1 into 255, printed ff); disable leaves
          // both stored, and together they form the bearer credential.
          if (installation.isEmpty()) {
            installation = UUID.randomUUID().toString();
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder hex = new StringBuilder();
            for (byte piece : raw) hex.append(String.format(Locale.ROOT, "%02x", piece & 0xff));
            secret = hex.toString();
            // commit writes synchronously, so the pair is on disk before bind sends it to the
            // server.
            prefs(context).edit().putString("installation", installation).putString("secret", secret).commit();
          }
        }
        String credential = installation + "." + secret;
        // bind is authorized by the session cookie and CSRF token, not the push credential; it
        // registers the secret and FCM token and answers with the binding id.
        JSONObject bound = request("bind", new JSONObject()
            .put("csrf", csrf).put("package", BuildConfig.APPLICATION_ID)
            .put("installation", installation).put("secret", secret)
            .put("token", token).put("provider", "fcm"), "", cookie);
        String binding = bound.getString("binding");
        synchronized (LOCK) {
          // If the session changed while bind was in flight, the new binding is released with its
          // own credential and nothing is stored.
          if (activation != generation) {
            try { request("unbind", new JSONObject(), credential, ""); } catch (Exception ignored) {}
            return;
          }
          SharedPreferences.Editor edit = prefs(context).edit();
          // A new binding id starts a fresh server inbox, so old order notifications are cleared
          // and the cursor restarts at 0; rebinding to the same id keeps the cursor so items are
          // not shown twice.
          if (!binding.equals(prefs(context).getString("binding", ""))) {
            clearOrderNotifications(context);
            edit.putLong("cursor", 0);
          }
          edit.putString("account", account).putString("binding", binding)
              .putLong("bound_at", System.currentTimeMillis()).commit();
          prefs(context).edit().putString("fcm_token", token).commit();
          schedule(context);
        }
        // Called outside LOCK; poll takes the lock itself for each page.
        poll(context);
      } catch (Exception failure) {
        // خطای شبکه به کاربر نشان داده نمی‌شود.
      }
    });
  }

  static void disable(Context context) {
    String credential;
    // The generation is raised even when nothing is bound, so an in-flight bind is still
    // cancelled.
    synchronized (LOCK) {
      generation++; sessionAccount = "";
      if (prefs(context).getString("binding", "").isEmpty()) return;
      // The credential is read before local state is cleared because the queued unbind needs it;
      // installation and secret stay stored.
      credential = credential(context);
      prefs(context).edit().remove("binding").remove("account")
          .remove("bound_at").remove("cursor").commit();
      // Both the per-push work and the periodic job are stopped before the server unbind is even
      // queued, so nothing polls an abandoned binding.
      WorkManager.getInstance(context).cancelAllWorkByTag("arzoon-push");
      context.getSystemService(JobScheduler.class).cancel(JOB);
      clearOrderNotifications(context);
    }
    IO.execute(() -> {
      try { request("unbind", new JSONObject(), credential, ""); } catch (Exception ignored) {}
    });
  }

  static void tokenChanged(Context context, String token) {
    IO.execute(() -> {
      // LOCK is held across the whole rotate call so it cannot interleave with bind or disable
      // writing state.
      synchronized (LOCK) {
        if (prefs(context).getString("binding", "").isEmpty()) return;
        try {
          request("rotate", new JSONObject().put("token", token), credential(context), "");
          // Both outcomes zero bound_at, which makes the next syncSession skip the 15-minute fast
          // path and bind again; only a successful rotate stores the new token.
          prefs(context).edit().putString("fcm_token", token).putLong("bound_at", 0).commit();
        } catch (Exception failure) {
          prefs(context).edit().putLong("bound_at", 0).commit();
        }
      }
    });
  }

  static String credential(Context context) {
    // Bearer value for inbox, rotate and unbind: the same installation and secret pair that bind
    // registered, joined by a dot.
    return prefs(context).getString("installation", "") + "." + prefs(context).getString("secret", "");
  }

  static void schedule(Context context) {
    // Runs every 15 minutes on any network and survives reboots; PushSyncJob is the job service it
    // starts.
    context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(
        JOB, new ComponentName(context, PushSyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60 * 1000)
        .setPersisted(true)
        .build());
  }

  static boolean poll(Context context) {
    // Returns false only when a request or parse fails, which PushInboxWorker turns into a retry;
    // a disallowed or unbound state counts as done.
    if (!allowed(context)) return true;
    String binding = prefs(context).getString("binding", "");
    if (binding.isEmpty()) return true;
    try {
      // Fetches at most three pages per call, each after the stored cursor, and continues only
      // while the server sets more.
      for (int batch = 0; batch < 3; batch++) {
        JSONObject response = request("inbox&after=" + prefs(context).getLong("cursor", 0),
            null, credential(context), "");
        boolean more;
        synchronized (LOCK) {
          // A page is discarded if the stored binding changed during the request or the reply
          // names another binding, so a late answer cannot post notifications for a binding no
          // longer held.
          if (!binding.equals(prefs(context).getString("binding", "")) ||
              !binding.equals(response.optString("binding"))) return true;
          JSONArray items = response.getJSONArray("items");
          for (int index = 0; index < items.length(); index++) {
            show(context, items.getJSONObject(index), binding);
          }
          // e.g. a page answering cursor 42 with more true leads the next request to ask for
          // after=42.
          prefs(context).edit().putLong("cursor", response.getLong("cursor")).commit();
          more = response.optBoolean("more");
        }
        if (!more) return true;
      }
      // After three pages that still report more, the rest waits for the next job or push.
      return true;
    } catch (Exception failure) {
      // عدم انتقال cursor تضمین می‌کند رویدادهایی که هنوز نمایش داده نشده‌اند از دست نروند.
      return false;
    }
  }

  /**
   * One notification per item id under the arzoon-order tag, so an item polled again replaces its
   * own; a tap opens the item's url in the app.
   */
  static void show(Context context, JSONObject item, String binding) throws JSONException {
    // The item id is both the notification id and the PendingIntent request code, so each item
    // keeps its own tap target, and FLAG_UPDATE_CURRENT refreshes the url extra when an id recurs.
    int id = item.getInt("id");
    Intent open = new Intent(context, MainActivity.class).putExtra("url", item.getString("url"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Android 8 and later need a channel id; arzoon_orders is the channel configure creates.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, "arzoon_orders") : new Notification.Builder(context);
    context.getSystemService(NotificationManager.class).notify("arzoon-order", id, builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(item.getString("title"))
        .setContentText(item.getString("body"))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .build());
  }

  /**
   * Calls push-api.php with action as op, which may carry more query text, e.g. inbox&after=42. A
   * body makes it a form-encoded POST, otherwise a GET. Any status but 200, redirects included
   * since they are not followed, a reply over 150000 characters or ok not true raises an
   * IOException.
   */
  static JSONObject request(String action, JSONObject body, String pushAuth, String cookie) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)
        new URL(BuildConfig.HOME_URL + "push-api.php?op=" + action).openConnection();
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(6000);
    connection.setInstanceFollowRedirects(false);
    try {
      if (!pushAuth.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + pushAuth);
      }
      if (cookie != null && !cookie.isEmpty()) {
        connection.setRequestProperty("Cookie", cookie);
      }
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        StringBuilder form = new StringBuilder();
        // Every value is read as a string and URL-encoded, e.g. a token "a b" is sent as
        // token=a+b.
        Iterator<String> names = body.keys();
        while (names.hasNext()) {
          String name = names.next();
          if (form.length() > 0) form.append('&');
          form.append(URLEncoder.encode(name, "UTF-8")).append('=')
              .append(URLEncoder.encode(body.getString(name), "UTF-8"));
        }
        try (OutputStream output = connection.getOutputStream()) {
          output.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      if (connection.getResponseCode() != 200) throw new IOException("push_request_failed");
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          connection.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          text.append(line);
          // The size is checked after each line, so buffering stops at the first line that crosses
          // the limit.
          if (text.length() > 150000) throw new IOException("response_too_large");
        }
      }
      JSONObject response = new JSONObject(text.toString());
      if (!response.optBoolean("ok")) throw new IOException("push_request_rejected");
      return response;
    } finally { connection.disconnect(); }
  }

  /**
   * Accepts a server-supplied push URL only if it is one of the known in-app page paths;
   * anything else falls back to the home page.
   */
  static String safeUrl(String rawUrl) {
    // matches needs the whole string, e.g. /?page=order&code=AZ plus 18 uppercase hex digits
    // becomes HOME_URL followed by ?page=order&code=…, while an extra parameter or lowercase hex
    // falls back to HOME_URL.
    if (rawUrl != null && rawUrl.matches("/\\?page=(home|orders|order|checkout|account)(&code=(AZ|AC)[A-F0-9]{18})?")) {
      return BuildConfig.HOME_URL + rawUrl.substring(1);
    }
    return BuildConfig.HOME_URL;
  }


  static void clearOrderNotifications(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Only active notifications tagged arzoon-order are cancelled; others from the app stay.
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      if ("arzoon-order".equals(active.getTag())) manager.cancel(active.getTag(), active.getId());
    }
  }
}
