// Stand-in for the IDE platform's PsiLanguageInjectionHost: an element whose text is a value of its own (a string, a name).
package com.intellij.psi;

public interface PsiLanguageInjectionHost extends PsiElement {
}
