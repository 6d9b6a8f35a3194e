// Stand-in for the IDE platform's StatusText: the text an empty component shows (a placeholder); fragments are joined.
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;
import java.awt.event.ActionListener;

public class StatusText {
  private final StringBuilder text = new StringBuilder();

  public String getText() { return text.toString(); }

  public StatusText setText(String text) {
    clear();
    return appendText(text);
  }

  public StatusText setText(String text, SimpleTextAttributes attrs) { return setText(text); }

  public StatusText setText(String text, SimpleTextAttributes attrs, ActionListener listener) { return setText(text); }

  public StatusText appendText(String text) {
    this.text.append(text);
    return this;
  }

  public StatusText appendText(String text, SimpleTextAttributes attrs) { return appendText(text); }

  public StatusText appendText(String text, SimpleTextAttributes attrs, ActionListener listener) { return appendText(text); }

  public StatusText clear() {
    text.setLength(0);
    return this;
  }

  @Override public String toString() { return getText(); }
}
