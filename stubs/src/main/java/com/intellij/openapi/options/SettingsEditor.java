// Stand-in for the IDE platform's SettingsEditor: an editor component for a settings object.
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> implements Disposable {
  private JComponent editorComponent;

  protected abstract void resetEditorFrom(Settings s);
  protected abstract void applyEditorTo(Settings s) throws ConfigurationException;
  protected abstract JComponent createEditor();

  public final JComponent getComponent() {
    if (editorComponent == null) editorComponent = createEditor();
    return editorComponent;
  }

  public final void resetFrom(Settings s) {
    getComponent();
    resetEditorFrom(s);
  }

  public final void applyTo(Settings s) throws ConfigurationException { applyEditorTo(s); }

  protected void disposeEditor() {}

  @Override public void dispose() { disposeEditor(); }

  /**
   * Empty in this stub; the platform notifies the editor's state listeners.
   */
  public void fireEditorStateChanged() {}
}
