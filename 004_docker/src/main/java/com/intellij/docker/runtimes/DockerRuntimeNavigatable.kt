package com.intellij.docker.runtimes

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

/** Where a runtime's source is: what to open for it, and its file. */
interface DockerRuntimeNavigatable {
  val navigatable: Navigatable?
  val virtualFile: VirtualFile?
}

/** A navigatable whose target is looked up only when it is used. */
class DockerLazyNavigatable(private val target: () -> Navigatable?) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    // The target is looked up again on each call; without one, nothing happens.
    target()?.navigate(requestFocus)
  }

  /**
   * Without a target the navigatable cannot navigate.
   */
  override fun canNavigate(): Boolean = target()?.canNavigate() ?: false
}
