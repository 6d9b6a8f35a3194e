// Stand-in for the IDE platform's UI scaling: none.
package com.intellij.ui.scale;

public final class JBUIScale {
  private JBUIScale() {}

  public static int scale(int i) { return i; }
}
