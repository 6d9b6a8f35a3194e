// Stand-in for the IDE platform's NamedConfigurable: a settings page for one named object of a master-details list.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class NamedConfigurable<T> implements Configurable {
  private JComponent optionsPanel;
  private final boolean isNameEditable;
  private final Runnable updateTree;
  private final javax.swing.JTextField nameField = new javax.swing.JTextField();

  protected NamedConfigurable() { this(false, null); }

  /** With an editable name, the page shows a name field above its options; each edit renames the object and updates the tree. */
  protected NamedConfigurable(boolean isNameEditable, Runnable updateTree) {
    this.isNameEditable = isNameEditable;
    this.updateTree = updateTree;
    nameField.getDocument().addDocumentListener(new com.intellij.ui.DocumentAdapter() {
      @Override protected void textChanged(javax.swing.event.DocumentEvent e) {
        if (!nameField.getText().equals(getDisplayName())) {
          setDisplayName(nameField.getText());
          if (NamedConfigurable.this.updateTree != null) NamedConfigurable.this.updateTree.run();
        }
      }
    });
  }

  /** Shows the current display name in the name field. */
  public void updateName() { nameField.setText(getDisplayName()); }

  public abstract void setDisplayName(String name);
  public abstract T getEditableObject();
  public abstract String getBannerSlogan();
  public abstract JComponent createOptionsPanel();
  public Icon getIcon(boolean expanded) { return null; }

  @Override public JComponent createComponent() {
    if (optionsPanel == null) {
      optionsPanel = createOptionsPanel();
      if (isNameEditable) {
        javax.swing.JPanel named = new javax.swing.JPanel(new java.awt.BorderLayout());
        javax.swing.JPanel nameRow = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        nameRow.add(new javax.swing.JLabel("Name:"));
        nameField.setText(getDisplayName());
        nameField.setColumns(30);
        nameRow.add(nameField);
        named.add(nameRow, java.awt.BorderLayout.NORTH);
        named.add(optionsPanel, java.awt.BorderLayout.CENTER);
        optionsPanel = named;
      }
    }
    return optionsPanel;
  }

  public boolean isComponentCreated() { return optionsPanel != null; }

  @Override public void disposeUIResources() { optionsPanel = null; }
}
