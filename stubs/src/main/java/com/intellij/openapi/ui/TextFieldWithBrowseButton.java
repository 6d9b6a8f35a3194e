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
    this.descriptor = descriptor;
  }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) { this.descriptor = descriptor; }

  @Override public void dispose() {}
}
