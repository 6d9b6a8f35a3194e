// Stand-in for the IDE platform's Editor (the console host's editors are documents with a caret).
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Editor extends UserDataHolder {
  Project getProject();
  boolean isDisposed();
}
