// Stand-in for the IDE platform's combo box speed search (typing to find an item): not needed on the console.
package com.intellij.ui;

import java.util.function.Function;
import javax.swing.JComboBox;

public final class ComboboxSpeedSearch {
  private ComboboxSpeedSearch() {}

  /**
   * This installs nothing, unlike the platform, where typing selects a matching item.
   */
  public static <T> void installSpeedSearch(JComboBox<T> comboBox, Function<? super T, String> toString) {}
}
