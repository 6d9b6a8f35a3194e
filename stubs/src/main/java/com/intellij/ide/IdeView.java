// Stand-in for the IDE platform's view of project folders (the project tree) that new files are created in.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public interface IdeView {
  PsiDirectory[] getDirectories();
  default void selectElement(PsiElement element) {}
}
