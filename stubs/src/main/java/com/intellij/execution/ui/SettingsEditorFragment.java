// Stand-in for the IDE platform's settings editor fragment: one part of a run configuration's editor (a field, a tag
// or a group), shown when selected; "Modify options" selects and deselects removable fragments (the console host
// shows it as a check box before the fragment).
package com.intellij.execution.ui;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.ui.ValidationInfo;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.JComponent;

public class SettingsEditorFragment<Settings, C extends JComponent> extends SettingsEditor<Settings> {
  private final String id;
  private final String name;
  private final String group;
  protected C component;
  private final BiConsumer<Settings, C> reset;
  private final BiConsumer<Settings, C> apply;
  private final Predicate<Settings> initialSelection;
  private boolean removable = true;
  private String actionHint;
  private String actionDescription;
  private BiFunction<Settings, C, ValidationInfo> validation;
  private Function<C, JComponent> editorGetter;
  private Consumer<Boolean> onToggle;

  public SettingsEditorFragment(String id, String name, String group, C component, BiConsumer<Settings, C> reset,
                                BiConsumer<Settings, C> apply, Predicate<Settings> initialSelection) {
    this.id = id;
    this.name = name;
    this.group = group;
    this.component = component;
    this.reset = reset;
    this.apply = apply;
    this.initialSelection = initialSelection;
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public String getGroup() { return group; }
  public C component() { return component; }
  public boolean isRemovable() { return removable; }
  public void setRemovable(boolean removable) { this.removable = removable; }
  public String getActionHint() { return actionHint; }
  public void setActionHint(String hint) { actionHint = hint; }
  public String getActionDescription() { return actionDescription; }
  public void setActionDescription(String description) { actionDescription = description; }
  public void setValidation(BiFunction<Settings, C, ValidationInfo> validation) { this.validation = validation; }
  public void setEditorGetter(Function<C, JComponent> getter) { editorGetter = getter; }
  public JComponent getEditorComponent() { return editorGetter == null ? component : editorGetter.apply(component); }
  public void setOnToggle(Consumer<Boolean> onToggle) { this.onToggle = onToggle; }

  public boolean isInitiallyVisible(Settings s) { return !isRemovable() || initialSelection == null || initialSelection.test(s); }

  /** A removable fragment is selected while its component is shown. */
  public boolean isSelected() { return component().isVisible(); }

  /** Shows or hides the fragment; the toggle is heard only when that changes it. */
  public void setSelected(boolean selected) {
    if (component().isVisible() == selected) return;
    component().setVisible(selected);
    toggled(selected);
  }

  protected void toggled(boolean selected) {
    if (onToggle != null) onToggle.accept(selected);
  }

  /** The fragment's validation of the settings it was applied to: nothing, or messages for the console. */
  public List<ValidationInfo> validate(Settings s) {
    ValidationInfo info = validation == null ? null : validation.apply(s, component);
    return info == null ? List.of() : List.of(info);
  }

  @Override protected void resetEditorFrom(Settings s) { if (reset != null) reset.accept(s, component); }
  @Override protected void applyEditorTo(Settings s) { if (apply != null) apply.accept(s, component); }
  @Override protected JComponent createEditor() { return component; }

  @Override public String toString() { return id; }
}
