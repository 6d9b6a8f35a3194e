// Stand-in for the IDE platform's dialog validation result: a message, optionally tied to a field; the console host
// prints it.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public final class ValidationInfo {
  public final String message;
  public final JComponent component;
  public boolean okEnabled;
  public boolean warning;

  public ValidationInfo(String message, JComponent component) {
    this.message = message;
    this.component = component;
  }

  public ValidationInfo(String message) { this(message, null); }

  public ValidationInfo withOKEnabled() { okEnabled = true; return this; }
  public ValidationInfo asWarning() { warning = true; return this; }
  public ValidationInfo forComponent(JComponent c) {
    ValidationInfo info = new ValidationInfo(message, c);
    info.okEnabled = okEnabled; info.warning = warning;
    return info;
  }

  @Override public String toString() { return (warning ? "Warning: " : "Error: ") + message; }
}
