// Stand-in for the IDE platform's settings dialogs helper: the key under which a dialog's size is remembered.
package com.intellij.ide.actions;

import com.intellij.openapi.options.Configurable;

public final class ShowSettingsUtilImpl {
  private ShowSettingsUtilImpl() {}

  public static String createDimensionKey(Configurable configurable) {
    return "#" + configurable.getClass().getName().replace(' ', '_');
  }
}
