// Stand-in for the IDE platform's PsiElement.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();
  PsiFile getContainingFile();
  String getText();
  /**
   * Unlike the platform's interface, these have default bodies: no parent and no references.
   */
  default PsiElement getParent() { return null; }
  default PsiReference getReference() { PsiReference[] all = getReferences(); return all.length == 0 ? null : all[0]; }
  default PsiReference[] getReferences() { return PsiReference.EMPTY_ARRAY; }
}
