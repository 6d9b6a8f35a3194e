// Stand-in for the IDE platform's list popup step: the values listed, with their texts and icons.
package com.intellij.openapi.ui.popup;

import java.util.List;
import javax.swing.Icon;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();
  String getTextFor(T value);
  Icon getIconFor(T value);
  boolean isMnemonicsNavigationEnabled();
  boolean isSpeedSearchEnabled();
}
