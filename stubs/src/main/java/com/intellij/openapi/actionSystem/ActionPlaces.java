// Stand-in for the IDE platform's action place names.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
  private ActionPlaces() {}

  public static final String UNKNOWN = "unknown";

  public static String getPopupPlace(String place) { return "popup@" + place; }
}
