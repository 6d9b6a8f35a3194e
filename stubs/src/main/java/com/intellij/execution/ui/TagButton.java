// Stand-in for the IDE platform's tag button: a fragment shown as a tag (its name); the tag is on while shown.
package com.intellij.execution.ui;

import java.awt.FlowLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TagButton extends JPanel {
  public TagButton(String text) {
    super(new FlowLayout(FlowLayout.LEFT));
    add(new JLabel(text));
  }
}
