// Stand-in for the IDE platform's ActionUtil.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
  /** The advertisement text shown at the bottom of an action popup. */
  public static final Key<String> POPUP_AD_TEXT = Key.create("POPUP_AD_TEXT");

  public static final Key<javax.swing.Icon> SECONDARY_ICON = Key.create("SECONDARY_ICON");
  public static final Key<Boolean> HIDE_DROPDOWN_ICON = Key.create("HIDE_DROPDOWN_ICON");
  public static final Key<Boolean> SUPPRESS_SUBMENU = Key.create("SUPPRESS_SUBMENU");
  public static final Key<Boolean> SHOW_ICON_IN_MAIN_MENU = Key.create("SHOW_ICON_IN_MAIN_MENU");

  private ActionUtil() {}
}
