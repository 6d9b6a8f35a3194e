// Stand-in for the IDE platform's ActionUtil.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.util.Key;

public final class ActionUtil {
  /** The advertisement text shown at the bottom of an action popup. */
  public static final Key<String> POPUP_AD_TEXT = Key.create("POPUP_AD_TEXT");

  private ActionUtil() {}
}
