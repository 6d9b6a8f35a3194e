// Stand-in for the IDE platform's InlayModel: the inlays of one editor.
package com.intellij.openapi.editor;

public interface InlayModel {
  <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties, T renderer);
  /**
   * batchMode is ignored here; the operation just runs.
   */
  default void execute(boolean batchMode, Runnable operation) { operation.run(); }
}
