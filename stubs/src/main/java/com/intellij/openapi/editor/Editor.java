// Stand-in for the IDE platform's Editor (the console host's editors are documents with a caret).
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Editor extends UserDataHolder {
  Project getProject();
  boolean isDisposed();
  Document getDocument();
  CaretModel getCaretModel();
  InlayModel getInlayModel();
  ScrollingModel getScrollingModel();
  com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme();
  javax.swing.JComponent getContentComponent();
  java.awt.Point offsetToXY(int offset);
}
