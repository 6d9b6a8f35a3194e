/*
 * Wraps a lazily resolved compose-service PSI element. The element is only resolved when
 * navigatable or virtualFile is used, and a null element yields no target.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.ui.utils.toNavigatable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore

class ServiceRuntimeNavigatable(private val composeServiceDelegate: Lazy<PsiElement?>) : DockerRuntimeNavigatable {
  override val navigatable: DockerLazyNavigatable = DockerLazyNavigatable {
    composeServiceDelegate.value?.toNavigatable()
  }

  override val virtualFile: VirtualFile?
    get() = PsiUtilCore.getVirtualFile(composeServiceDelegate.value)
}
