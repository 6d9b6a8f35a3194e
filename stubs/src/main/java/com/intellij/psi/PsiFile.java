// Stand-in for the IDE platform's PsiFile: a file of the project with its text.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  VirtualFile getVirtualFile();
  String getName();
  default PsiFile getOriginalFile() { return this; }
}
