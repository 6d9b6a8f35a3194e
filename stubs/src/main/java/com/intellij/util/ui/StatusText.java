// Stand-in for the IDE platform's status text: the gray text an empty component shows (here only kept).
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;

public class StatusText {
  public static final SimpleTextAttributes DEFAULT_ATTRIBUTES = SimpleTextAttributes.REGULAR_ATTRIBUTES;
  private final StringBuilder text = new StringBuilder();

  public StatusText setText(String text) {
    this.text.setLength(0);
    this.text.append(text);
    return this;
  }

  public StatusText appendText(String text, SimpleTextAttributes attributes) {
    this.text.append(text);
    return this;
  }

  public String getText() { return text.toString(); }

  @Override public String toString() { return getText(); }
}
