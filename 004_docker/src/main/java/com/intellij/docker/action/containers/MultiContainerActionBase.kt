package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** A container action that applies to every selected container for which it is visible and enabled, all at once. */
abstract class MultiContainerActionBase : ContainerActionBase() {
  /** With several containers selected, shown when it is visible for one of them, enabled when it can act on one. */
  override fun update(e: AnActionEvent) {
    val runtimes = ServiceViewActionUtils.getTargets(e, DockerApplicationRuntime::class.java)
    // With zero or one container selected, the base class decides.
    if (runtimes.size < 2) return super.update(e)
    e.presentation.isVisible = runtimes.any { isVisible(it) }
    // Enabled only when some container is both visible and enabled.
    e.presentation.isEnabled = runtimes.any { isVisible(it) && isEnabled(it) }
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtimes = ServiceViewActionUtils.getTargets(e, DockerApplicationRuntime::class.java)
      .filter { isVisible(it) && isEnabled(it) }
    // Waits until every launched action ends. One failing cancels the others and rethrows.
    coroutineScope {
      runtimes.forEach { launch { doPerformAction(e, it) } }
    }
  }
}
