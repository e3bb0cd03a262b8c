/*
 * Runs PushNotifications.poll on the IO executor. Returning true keeps the job open until
 * jobFinished, which asks for a reschedule when poll returns false.
 */
package com.bririlix.arzoon;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The periodic job that schedule() registers: polls the inbox off the main thread. */
public final class PushSyncJob extends JobService {
  @Override
  public boolean onStartJob(JobParameters parameters) {
    PushNotifications.IO.execute(() -> jobFinished(parameters, !PushNotifications.poll(this)));
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    return true;
  }
}
