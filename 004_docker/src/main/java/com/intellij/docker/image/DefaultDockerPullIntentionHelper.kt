/*
 * Offers a Docker pull intention when the element or one of its two nearest ancestors is a
 * language injection host whose references include a DockerImagePsiReference. The repo tag comes
 * from the element's unquoted text.
 */
package com.intellij.docker.image

import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.util.unquote
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.resolve.reference.PsiReferenceUtil
import com.intellij.psi.util.parents

class DefaultDockerPullIntentionHelper : DockerPullIntentionHelper {
  override fun isAvailable(project: Project, editor: Editor, element: PsiElement): Boolean {
    // Only the first injection host among these three elements is checked; with no host, the
    // result is false.
    val hasDockerImageReference = element.parents(true)
      .take(3)
      .firstOrNull { it is PsiLanguageInjectionHost }
      ?.references?.any {
        PsiReferenceUtil.findReferenceOfClass(it, DockerImagePsiReference::class.java) != null
      } ?: false
    return hasDockerImageReference
  }

  override fun getDockerRepoTag(project: Project, editor: Editor, element: PsiElement): DockerRepoTag {
    return DockerRepoTag.fromString(element.text.unquote())
  }
}
