// Stand-in for the IDE platform's base list popup step: a title and values; choosing closes the popup.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final String title;
  private final List<T> values;

  public BaseListPopupStep(String title, List<? extends T> values) {
    this.title = title;
    this.values = new ArrayList<>(values);
  }

  @Override public String getTitle() { return title; }
  @Override public List<T> getValues() { return values; }
  @Override public String getTextFor(T value) { return String.valueOf(value); }
  @Override public Icon getIconFor(T value) { return null; }
  @Override public boolean isMnemonicsNavigationEnabled() { return false; }
  @Override public boolean isSpeedSearchEnabled() { return false; }
  @Override public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) { return FINAL_CHOICE; }
}
