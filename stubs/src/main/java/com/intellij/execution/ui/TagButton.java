// Stand-in for the IDE platform's TagButton: a tag (a button with a close button) that a settings editor shows for an
// option that is on; closing the tag runs the given action.
package com.intellij.execution.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.FlowLayout;
import java.util.function.Consumer;
import java.util.function.Function;

public class TagButton extends JPanel {
  /** The component that validation messages are tied to: the tag's button. */
  public static final Function<TagButton, JComponent> COMPONENT_VALIDATOR_TAG_PROVIDER = tag -> tag.myButton;

  protected final JButton myButton;
  protected final JButton myCloseButton;

  public TagButton(String text, Consumer<AnActionEvent> action) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    myButton = new JButton(text);
    myCloseButton = new JButton("x");
    // Closing passes null here, unlike the IDE, which passes an action event.
    myCloseButton.addActionListener(e -> action.accept(null));
    layoutButtons();
  }

  public TagButton(String text) { this(text, e -> {}); }

  protected void layoutButtons() {
    removeAll();
    add(myButton);
    add(myCloseButton);
  }

  public String getText() { return myButton.getText(); }
  public void setText(String text) { myButton.setText(text); }
}
