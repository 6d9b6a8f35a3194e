package com.intellij.docker.image

import com.intellij.docker.agent.DockerRepoTag
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Tells the pull intention where an image name is in a file and which image it names. */
interface DockerPullIntentionHelper {
  companion object {
    val EP: ExtensionPointName<DockerPullIntentionHelper> = ExtensionPointName("com.intellij.docker.pullIntentionHelper")
  }

  fun isAvailable(project: Project, editor: Editor, element: PsiElement): Boolean

  fun getDockerRepoTag(project: Project, editor: Editor, element: PsiElement): DockerRepoTag?
}
