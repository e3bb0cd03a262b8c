// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data and its priority.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
  public static final int PRIORITY_HIGH = 1;
  public static final int PRIORITY_NORMAL = 2;

  private final Map<String, String> data;
  private final int priority;

  /**
   * The real RemoteMessage is built from a Bundle, not these.
   */
  public RemoteMessage(Map<String, String> data, int priority) {
    this.data = data;
    this.priority = priority;
  }

  public Map<String, String> getData() {
    return data;
  }

  public int getPriority() {
    return priority;
  }
}
