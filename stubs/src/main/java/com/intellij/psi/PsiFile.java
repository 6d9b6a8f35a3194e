// Stand-in for the IDE platform's PsiFile: a file of the project with its text.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  VirtualFile getVirtualFile();
  String getName();
  default PsiFile getOriginalFile() { return this; }
  /** The innermost element at the offset; null where the file has none. */
  default PsiElement findElementAt(int offset) { return null; }
  default PsiReference findReferenceAt(int offset) {
    PsiElement element = findElementAt(offset);
    return element == null ? null : element.getReference();
  }
  /** The folder the file is in; null for a file without one. */
  default PsiDirectory getParent() {
    VirtualFile file = getVirtualFile();
    VirtualFile parent = file == null ? null : file.getParent();
    return parent == null ? null : new PsiDirectory(getProject(), parent);
  }
}
