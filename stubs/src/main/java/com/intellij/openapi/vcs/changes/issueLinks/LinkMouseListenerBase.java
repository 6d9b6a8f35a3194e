// Stand-in for the IDE platform's LinkMouseListenerBase: makes a component's tagged fragments clickable (nothing to click
// on the console).
package com.intellij.openapi.vcs.changes.issueLinks;

import com.intellij.ui.SimpleColoredComponent;

public final class LinkMouseListenerBase {
  private LinkMouseListenerBase() {}

  public static void installSingleTagOn(SimpleColoredComponent component) {}
}
