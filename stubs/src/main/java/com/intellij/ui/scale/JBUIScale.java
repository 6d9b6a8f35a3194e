// Stand-in for the IDE platform's HiDPI scaling (the console host does not scale).
package com.intellij.ui.scale;

import javax.swing.Icon;

public class JBUIScale {
  public static int scale(int value) { return value; }
  public static <T extends Icon> T scaleIcon(T icon) { return icon; }
}
