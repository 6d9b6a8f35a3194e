// Stand-in for the IDE platform's PsiFile: a file of the project with its text.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  VirtualFile getVirtualFile();
  String getName();
  default PsiFile getOriginalFile() { return this; }
  /** The folder the file is in; null for a file without one. */
  default PsiDirectory getParent() {
    VirtualFile file = getVirtualFile();
    VirtualFile parent = file == null ? null : file.getParent();
    return parent == null ? null : new PsiDirectory(getProject(), parent);
  }
}
