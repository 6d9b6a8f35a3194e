/*
 * Adds Docker image completions during basic completion, but only at positions carrying a
 * DockerImagePsiReference. It tries the reference on the caret element's parent, then the
 * reference at the offset, then references on an injection host among the original position and
 * its two nearest ancestors. If none of these is found, it returns without adding anything.
 * Otherwise it fills the result, blocking until that finishes or is cancelled.
 */
package com.intellij.docker.image

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.resolve.reference.PsiReferenceUtil
import com.intellij.psi.util.parents

class DockerImageCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    ProgressManager.checkCanceled()

    if (parameters.completionType != CompletionType.BASIC) return
    // The parent's reference is tried first; findReferenceAt covers positions where the parent
    // carries no reference.
    val reference = parameters.position.parent.reference
                    ?: parameters.position.containingFile.findReferenceAt(parameters.offset)


    // The fallback uses originalPosition, the element in the real file rather than in the
    // completion copy.
    val dockerReference = reference?.let { PsiReferenceUtil.findReferenceOfClass(it, DockerImagePsiReference::class.java) }
                          ?: (parameters.originalPosition?.parents(true)
                            ?.take(3)
                            ?.firstOrNull { it is PsiLanguageInjectionHost }
                            ?.references
                            ?.firstNotNullOfOrNull { PsiReferenceUtil.findReferenceOfClass(it, DockerImagePsiReference::class.java) })
                          ?: return

    // Blocks the completion thread, but stays cancellable, so cancelling completion also cancels
    // the search.
    runBlockingCancellable {
      fillDockerImageCompletion(result)
    }
  }
}
