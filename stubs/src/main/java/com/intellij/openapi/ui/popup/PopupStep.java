// Stand-in for the IDE platform's popup step: what a popup lists and what choosing a value does (the next step, or
// FINAL_CHOICE to close).
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  String getTitle();

  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);
}
