// Stand-in for the IDE platform's Swing helpers.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

public final class UIUtil {
  public static java.awt.Color getTreeBackground() { return javax.swing.UIManager.getColor("Tree.background"); }

  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (EventQueue.isDispatchThread()) runnable.run(); else EventQueue.invokeLater(runnable);
  }

  public static void invokeAndWaitIfNeeded(Runnable runnable) {
    if (EventQueue.isDispatchThread()) runnable.run();
    else {
      try { EventQueue.invokeAndWait(runnable); }
      catch (Exception e) { throw new RuntimeException(e); }
    }
  }

  public static void setEnabled(Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) setEnabled(child, enabled, true);
    }
  }
}
