// Stand-in for the IDE platform's EditorActionHandler: the host chains a plug-in's handler before its own.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {}
  protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) { return true; }

  public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
    return isEnabledForCaret(editor, caret != null ? caret : editor.getCaretModel().getCurrentCaret(), dataContext);
  }

  public final void execute(Editor editor, Caret caret, DataContext dataContext) { doExecute(editor, caret, dataContext); }
}
