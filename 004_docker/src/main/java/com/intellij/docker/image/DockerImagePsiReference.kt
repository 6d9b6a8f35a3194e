package com.intellij.docker.image

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

/**
 * Marks an image name in a file (a Dockerfile's FROM, a compose file's image): completion offers image names there
 * and the pull intention pulls it.
 */
class DockerImagePsiReference(private val element: PsiElement, private val range: TextRange) : PsiReference {
  override fun getElement(): PsiElement = element
  override fun getRangeInElement(): TextRange = range
}
