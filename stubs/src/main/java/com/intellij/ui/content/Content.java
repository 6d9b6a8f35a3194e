// Stand-in for the IDE platform's tab content: a component shown in a tab with a name.
package com.intellij.ui.content;

import javax.swing.JComponent;

/**
 * Plain fields: setting the name or flags fires no change events, unlike the platform's content.
 */
public class Content {
  private final JComponent component;
  private String displayName;
  private boolean closeable = true;
  private JComponent preferredFocusableComponent;

  public Content(JComponent component, String displayName) {
    this.component = component;
    this.displayName = displayName;
  }

  public JComponent getComponent() { return component; }
  public String getDisplayName() { return displayName; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public boolean isCloseable() { return closeable; }
  public void setCloseable(boolean closeable) { this.closeable = closeable; }
  public JComponent getPreferredFocusableComponent() { return preferredFocusableComponent; }
  public void setPreferredFocusableComponent(JComponent component) { preferredFocusableComponent = component; }
}
