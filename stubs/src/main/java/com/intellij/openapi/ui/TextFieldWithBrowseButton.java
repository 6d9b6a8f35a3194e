// Stand-in for the IDE platform's text field with a browse button. On the console the path is typed into the field.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel implements Disposable {
  private final JTextField textField;
  private FileChooserDescriptor descriptor;

  public TextFieldWithBrowseButton() { this(new JTextField()); }

  public TextFieldWithBrowseButton(java.awt.event.ActionListener browseActionListener) {
    this();
    if (browseActionListener != null) addActionListener(browseActionListener);
  }

  public TextFieldWithBrowseButton(JTextField field) {
    super(new BorderLayout());
    textField = field;
    add(textField, BorderLayout.CENTER);
    add(new JButton("…"), BorderLayout.EAST);
  }

  public JTextField getTextField() { return textField; }
  public JTextField getChildComponent() { return textField; }
  public String getText() { return textField.getText(); }
  public void setText(String text) { textField.setText(text); }
  public FileChooserDescriptor getDescriptor() { return descriptor; }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor, TextComponentAccessor<? super JTextField> accessor) {
    // This only keeps the descriptor, while in the platform it also makes the button open a file
    // chooser and writes the choice into the field.
    this.descriptor = descriptor;
  }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) { this.descriptor = descriptor; }

  @Override public void dispose() {}

  /**
   * The listener is stored for browse() only, while the platform attaches it to the button.
   */
  public void addActionListener(java.awt.event.ActionListener listener) { browseListeners.add(listener); }
  /** The browse button's click, which the console host cannot make; its listeners run here. */
  public void browse() {
    java.awt.event.ActionEvent event = new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, "browse");
    for (java.awt.event.ActionListener listener : browseListeners) listener.actionPerformed(event);
  }
  protected javax.swing.Icon getDefaultIcon() { return null; }
  protected javax.swing.Icon getHoveredIcon() { return null; }
  protected void installPathCompletion(FileChooserDescriptor fileChooserDescriptor, Disposable parent) {}
  private final java.util.List<java.awt.event.ActionListener> browseListeners = new java.util.ArrayList<>();
}
