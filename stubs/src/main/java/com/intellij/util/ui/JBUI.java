// Stand-in for the IDE platform's JBUI: scaling (none here) and theme colours.
package com.intellij.util.ui;

import java.awt.Color;

public final class JBUI {
  private JBUI() {}

  public static int scale(int i) { return i; }

  public static final class CurrentTheme {
    public static final class Link {
      public static final class Foreground {
        public static final Color ENABLED = new Color(0x2470B3);
      }
    }

    public static final class ContextHelp {
      public static final Color FOREGROUND = Color.GRAY;
    }
  }
}
