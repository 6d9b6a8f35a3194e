/*
 * Shared base for container actions in the services view. It resolves the selected Docker runtime
 * from the event and uses it for visibility, enablement and text during update. When the action is
 * performed, it passes the runtime to the subclass's suspend action. Subclasses override only the
 * hooks they need; the defaults keep the action shown, enabled and with its registered text.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ContainerActionBase : DockerRuntimeAsyncAction() {
  override fun update(e: AnActionEvent) {
    with(e.presentation) {
      // Without a runtime target the action is hidden and disabled, and the subclass hooks are
      // never called.
      val runtime = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java) ?: run {
        isEnabledAndVisible = false
        return@update
      }
      isVisible = isVisible(runtime)
      isEnabled = isEnabled(runtime)
      actionText(e, runtime)?.let { text = it }
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // A missing target ends the action silently.
    val runtime = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java) ?: return
    doPerformAction(e, runtime)
  }

  protected abstract suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime)

  @NlsActions.ActionText
  protected open fun actionText(e: AnActionEvent, runtime: DockerApplicationRuntime): String? {
    return null
  }

  open fun isEnabled(runtime: DockerApplicationRuntime): Boolean {
    return true
  }

  open fun isVisible(runtime: DockerApplicationRuntime): Boolean {
    return true
  }
}
