// Stand-in for the IDE platform's EditorEx: an editor's scroll pane and settings.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.EditorSettings;
import javax.swing.JScrollPane;

public interface EditorEx {
  JScrollPane getScrollPane();

  EditorSettings getSettings();
}
