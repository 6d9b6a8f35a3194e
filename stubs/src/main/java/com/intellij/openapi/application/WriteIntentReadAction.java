// Stand-in for the IDE platform's write-intent read action: runs the action at once.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() {}

  /**
   * Takes no write-intent lock here, unlike the platform.
   */
  public static void run(Runnable action) { action.run(); }

  public static <T> T compute(Computable<T> action) { return action.compute(); }
}
