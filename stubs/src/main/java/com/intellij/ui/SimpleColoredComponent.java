// Stand-in for the IDE platform's SimpleColoredComponent: text fragments with attributes, shown joined in a label.
package com.intellij.ui;

import javax.swing.JLabel;

public class SimpleColoredComponent extends JLabel {
  private final StringBuilder fragments = new StringBuilder();

  public void append(String fragment) { append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES); }

  /**
   * Attributes are ignored; the platform's component paints each fragment in its own style.
   */
  public void append(String fragment, SimpleTextAttributes attributes) {
    fragments.append(fragment);
    setText(fragments.toString());
  }

  public void append(String fragment, SimpleTextAttributes attributes, Object tag) { append(fragment, attributes); }

  public void clear() {
    fragments.setLength(0);
    setText("");
    setIcon(null);
  }

  public CharSequence getCharSequence(boolean mainOnly) { return fragments.toString(); }
}
