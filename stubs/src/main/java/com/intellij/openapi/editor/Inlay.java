// Stand-in for the IDE platform's Inlay: a custom element drawn in the editor at an offset.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
  boolean isValid();
  int getOffset();
  T getRenderer();
  InlayProperties getProperties();
}
