// Stand-in for the IDE platform's PsiReference: a reference from a range of an element's text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  PsiElement getElement();
  TextRange getRangeInElement();
}
