// Stand-in for the IDE platform's fragmented settings editor (the run configuration editor): its fragments in one
// panel, each removable one after a "Modify options" check box that shows or hides it; after applying, the
// fragments' validation messages are printed on the console.
package com.intellij.execution.ui;

import com.intellij.openapi.ui.ValidationInfo;
import host.ConsoleIO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class FragmentedSettingsEditor<Settings> extends com.intellij.openapi.options.SettingsEditor<Settings> {
  private List<SettingsEditorFragment<Settings, ?>> fragments;

  protected FragmentedSettingsEditor(Settings settings) {}

  protected abstract Collection<? extends SettingsEditorFragment<Settings, ?>> createFragments();

  public List<SettingsEditorFragment<Settings, ?>> getFragments() {
    if (fragments == null) fragments = new ArrayList<>(createFragments());
    return fragments;
  }

  @Override protected JComponent createEditor() { return panelOf(getFragments()); }

  @Override protected void resetEditorFrom(Settings s) {
    for (SettingsEditorFragment<Settings, ?> fragment : getFragments()) {
      fragment.resetEditorFrom(s);
      if (fragment.isRemovable()) fragment.component().setVisible(fragment.isInitiallyVisible(s));
    }
  }

  @Override protected void applyEditorTo(Settings s) {
    for (SettingsEditorFragment<Settings, ?> fragment : getFragments()) fragment.applyEditorTo(s);
    for (SettingsEditorFragment<Settings, ?> fragment : getFragments()) {
      if (!fragment.isSelected()) continue;
      for (ValidationInfo info : fragment.validate(s)) ConsoleIO.INSTANCE.getOut().println(info);
    }
  }

  static <S> JPanel panelOf(List<SettingsEditorFragment<S, ?>> fragments) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (SettingsEditorFragment<S, ?> fragment : fragments) {
      JComponent component = fragment.component();
      if (fragment.isRemovable()) {
        JCheckBox option = new JCheckBox(fragment.getName() != null ? fragment.getName() : fragment.getId()) {
          @Override public boolean isSelected() { return component.isVisible(); }
        };
        option.addActionListener(e -> fragment.setSelected(!component.isVisible()));
        panel.add(option);
      }
      panel.add(component);
    }
    return panel;
  }
}
