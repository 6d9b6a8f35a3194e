// Stand-in for the IDE platform's StatusText: the text an empty component shows (a placeholder); fragments are joined,
// and the action of a clickable fragment is kept (the console host has no clicks).
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StatusText {
  public static final SimpleTextAttributes DEFAULT_ATTRIBUTES = SimpleTextAttributes.REGULAR_ATTRIBUTES;
  private final StringBuilder text = new StringBuilder();
  private Runnable clickListener;

  public String getText() { return text.toString(); }

  public StatusText setText(String text) {
    clear();
    return appendText(text);
  }

  /**
   * The attributes are ignored here; the platform draws each fragment with its attributes.
   */
  public StatusText setText(String text, SimpleTextAttributes attrs) { return setText(text); }

  public StatusText setText(String text, SimpleTextAttributes attrs, ActionListener listener) {
    clear();
    return appendText(text, attrs, listener);
  }

  public StatusText appendText(String text) {
    this.text.append(text);
    return this;
  }

  public StatusText appendText(String text, SimpleTextAttributes attrs) { return appendText(text); }

  public StatusText appendText(String text, SimpleTextAttributes attrs, ActionListener listener) {
    clickListener = () -> listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text));
    return appendText(text);
  }

  public Runnable getClickListener() { return clickListener; }

  public StatusText clear() {
    text.setLength(0);
    clickListener = null;
    return this;
  }

  @Override public String toString() { return getText(); }
}
