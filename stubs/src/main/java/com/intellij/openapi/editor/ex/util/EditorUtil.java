// Stand-in for the IDE platform's EditorUtil.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;

public final class EditorUtil {
  private EditorUtil() {}

  /** Disposes the disposable with the editor (the host's editors are Disposable). */
  public static void disposeWithEditor(Editor editor, Disposable disposable) {
    // Nothing is registered for an editor that is not Disposable, unlike the platform.
    if (editor instanceof Disposable) Disposer.register((Disposable)editor, disposable);
  }
}
