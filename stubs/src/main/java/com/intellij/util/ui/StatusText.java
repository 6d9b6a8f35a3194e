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

  private Runnable clickListener;

  public StatusText clear() { text.setLength(0); clickListener = null; return this; }

  /** A text fragment that acts when clicked (the console host has no clicks; the action is kept). */
  public StatusText appendText(String text, SimpleTextAttributes attributes, java.awt.event.ActionListener listener) {
    this.text.append(text);
    clickListener = () -> listener.actionPerformed(new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, text));
    return this;
  }

  public Runnable getClickListener() { return clickListener; }
}
