// Stand-in for the IDE platform's PsiReferenceUtil: a reference of a given class.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiReference;

public final class PsiReferenceUtil {
  private PsiReferenceUtil() {}

  public static <T extends PsiReference> T findReferenceOfClass(PsiReference reference, Class<T> aClass) {
    return aClass.isInstance(reference) ? aClass.cast(reference) : null;
  }
}
