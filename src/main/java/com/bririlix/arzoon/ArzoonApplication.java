/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package com.bririlix.arzoon;

import android.app.Application;

public final class ArzoonApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
