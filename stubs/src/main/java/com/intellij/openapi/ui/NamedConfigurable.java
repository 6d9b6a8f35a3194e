// Stand-in for the IDE platform's NamedConfigurable: a settings page for one named object of a master-details list.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class NamedConfigurable<T> implements Configurable {
  private JComponent optionsPanel;

  public abstract void setDisplayName(String name);
  public abstract T getEditableObject();
  public abstract String getBannerSlogan();
  public abstract JComponent createOptionsPanel();
  public Icon getIcon(boolean expanded) { return null; }

  @Override public JComponent createComponent() {
    if (optionsPanel == null) optionsPanel = createOptionsPanel();
    return optionsPanel;
  }

  public boolean isComponentCreated() { return optionsPanel != null; }

  @Override public void disposeUIResources() { optionsPanel = null; }
}
