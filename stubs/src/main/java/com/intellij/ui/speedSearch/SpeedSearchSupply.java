// Stand-in for the IDE platform's speed search (type to find in a list or tree): there is none on the console.
package com.intellij.ui.speedSearch;

import javax.swing.JComponent;

public abstract class SpeedSearchSupply {
  public static SpeedSearchSupply getSupply(JComponent component, boolean evenIfInactive) { return null; }

  public abstract void findAndSelectElement(String searchQuery);
}
