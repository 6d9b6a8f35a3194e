// Stand-in for the IDE platform's EDT helper: whether the current thread is the UI (event dispatch) thread.
package com.intellij.util.ui;

import java.awt.EventQueue;

public final class EDT {
  private EDT() {}

  public static boolean isCurrentThreadEdt() { return EventQueue.isDispatchThread(); }
}
