package com.intellij.docker.compose

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.io.File

/**
 * Finds service definitions in compose files (their key elements), for navigation from the Services tree and for
 * the services of compose files shown there. Offered by a plug-in that understands YAML; null when none does.
 */
interface ComposeNavigatableHelper {
  /** The definition of [serviceName] in [file], or null when the file does not declare it. */
  fun findComposeService(project: Project, file: File, serviceName: String): PsiElement?

  /** The definitions of all services of a compose file. */
  fun findAllComposeServices(file: PsiFile): List<PsiElement>

  companion object {
    // Extensions register under this name. The order of registration decides which one is used.
    val EP_NAME: ExtensionPointName<ComposeNavigatableHelper> = ExtensionPointName("com.intellij.docker.composeNavigatableHelper")

    // Only the first registered extension is used. With none registered this is null, and callers
    // get no navigation.
    @JvmStatic
    fun getInstance(): ComposeNavigatableHelper? = EP_NAME.extensionList.firstOrNull()
  }
}
