// Stand-in for the IDE platform's UiNotifyConnector: the console host shows every component at once, so the target
// is told it is shown when it is installed.
package com.intellij.util.ui.update;

import java.awt.Component;

public final class UiNotifyConnector {
  private UiNotifyConnector() {}

  /**
   * hideNotify is never called here, unlike the platform's connector.
   */
  public static void installOn(Component component, Activatable target) { target.showNotify(); }
}
