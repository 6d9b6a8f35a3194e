// Stand-in for the IDE platform's DataManager: the data context of a component, from the nearest enclosing component
// that a provider is registered for (the console host registers the Services selection for a details pane), else empty.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;
import javax.swing.JComponent;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();
  private static final Map<Component, DataContext> PROVIDERS = new WeakHashMap<>();

  public static DataManager getInstance() { return INSTANCE; }

  public static synchronized void registerDataProvider(JComponent component, DataContext provider) { PROVIDERS.put(component, provider); }

  public synchronized DataContext getDataContext(Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      DataContext provider = PROVIDERS.get(c);
      if (provider != null) return provider;
    }
    return DataContext.EMPTY_CONTEXT;
  }
}
