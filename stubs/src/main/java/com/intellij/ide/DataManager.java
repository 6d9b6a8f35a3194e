// Stand-in for the IDE platform's DataManager: the data context of a component (the host's is empty).
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import java.awt.Component;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() { return INSTANCE; }

  public DataContext getDataContext(Component component) { return DataContext.EMPTY_CONTEXT; }
}
