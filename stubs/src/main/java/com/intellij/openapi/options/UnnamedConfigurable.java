// Stand-in for the IDE platform's settings pages: a component, and reset/apply/isModified between it and the
// settings. The console host shows a page as a form (host.ConsoleForm).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface UnnamedConfigurable {
  JComponent createComponent();
  boolean isModified();
  void apply() throws ConfigurationException;
  default void reset() {}
  default void disposeUIResources() {}
}
