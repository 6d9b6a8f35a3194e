// Stand-in for the IDE platform's LanguageTextField: a text field for text in a language, here a Swing text area (a
// viewer is read-only); its editor is created when it is shown.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LanguageTextField extends JPanel {
  private final JTextArea area;
  private final JScrollPane scrollPane;
  private EditorEx editor;

  /**
   * Language, project and one-line mode are ignored, unlike the platform's.
   */
  public LanguageTextField(Language language, Project project, String value, boolean oneLineMode) {
    super(new BorderLayout());
    area = new JTextArea(value);
    scrollPane = new JScrollPane(area);
    add(scrollPane);
  }

  public boolean isViewer() { return !area.isEditable(); }

  public void setViewer(boolean viewer) { area.setEditable(!viewer); }

  public String getText() { return area.getText(); }

  @Override
  public void addNotify() {
    super.addNotify();
    if (editor == null) editor = createEditor();
  }

  protected EditorEx createEditor() {
    EditorSettings settings = new EditorSettings();
    return new EditorEx() {
      @Override public JScrollPane getScrollPane() { return scrollPane; }
      @Override public EditorSettings getSettings() { return settings; }
    };
  }
}
