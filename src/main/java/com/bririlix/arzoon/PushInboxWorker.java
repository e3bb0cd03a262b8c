/*
 * Performs a push-triggered inbox fetch as WorkManager one-time work. enqueue names the work after
 * the binding and appends it behind any pending work of that name, so fetches for one binding run
 * in order, never side by side; doWork rechecks the binding and retries with exponential backoff
 * until PushNotifications.poll reports success.
 */
package com.bririlix.arzoon;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class PushInboxWorker extends Worker {
  public PushInboxWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  public static void enqueue(Context context, String binding, boolean urgent) {
    OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(PushInboxWorker.class)
        .setInputData(new Data.Builder().putString("binding", binding).build())
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .addTag("arzoon-push");
    // Expedited work is asked for only for urgent pushes on Android 12 and later; once the
    // expedited quota is used up the request runs as ordinary work.
    if (urgent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    WorkManager.getInstance(context).enqueueUniqueWork(
        "arzoon-push-" + binding, ExistingWorkPolicy.APPEND_OR_REPLACE, request.build());
  }

  @Override
  public Result doWork() {
    String binding = getInputData().getString("binding");
    // A binding that no longer matches the stored one ends the work as success, so it is not
    // retried.
    if (binding == null || !binding.equals(PushNotifications.prefs(getApplicationContext())
        .getString("binding", ""))) return Result.success();
    if (PushNotifications.poll(getApplicationContext())) return Result.success();
    // getRunAttemptCount starts at 0, so attempts 0 to 4 retry after a backoff that starts at 30
    // seconds, and a sixth failing run returns failure.
    return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
  }
}
