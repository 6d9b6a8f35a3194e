// Stand-in for the IDE platform's PSI tree helpers: an element's parents.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> =
  generateSequence(if (withSelf) this else parent) { it.parent }
