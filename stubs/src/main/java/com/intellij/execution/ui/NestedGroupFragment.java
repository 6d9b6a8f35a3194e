// Stand-in for the IDE platform's nested group fragment: a fragment of child fragments, shown in one panel.
package com.intellij.execution.ui;

import com.intellij.openapi.ui.ValidationInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public abstract class NestedGroupFragment<S> extends SettingsEditorFragment<S, JPanel> {
  private List<SettingsEditorFragment<S, ?>> children;

  protected NestedGroupFragment(String id, String name, String group, Predicate<S> initialSelection) {
    super(id, name, group, null, null, null, initialSelection);
  }

  protected abstract List<SettingsEditorFragment<S, ?>> createChildren();

  public List<SettingsEditorFragment<S, ?>> getChildren() {
    if (children == null) children = new ArrayList<>(createChildren());
    return children;
  }

  public String getChildrenGroupName() { return getName(); }

  @Override public JPanel component() {
    if (component == null) {
      component = new JPanel();
      component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
      component.add(FragmentedSettingsEditor.panelOf(getChildren()));
    }
    return component;
  }

  @Override protected void resetEditorFrom(S s) {
    for (SettingsEditorFragment<S, ?> child : getChildren()) {
      child.resetEditorFrom(s);
      if (child.isRemovable()) child.component().setVisible(child.isInitiallyVisible(s));
    }
  }

  @Override protected void applyEditorTo(S s) {
    for (SettingsEditorFragment<S, ?> child : getChildren()) child.applyEditorTo(s);
  }

  @Override public List<ValidationInfo> validate(S s) {
    List<ValidationInfo> result = new ArrayList<>(super.validate(s));
    for (SettingsEditorFragment<S, ?> child : getChildren()) if (child.isSelected()) result.addAll(child.validate(s));
    return result;
  }

  @Override protected javax.swing.JComponent createEditor() { return component(); }
}
