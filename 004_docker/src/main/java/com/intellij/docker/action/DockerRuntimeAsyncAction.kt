package com.intellij.docker.action

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch

/** An action whose work runs as a coroutine in the plug-in's scope, so the caller is never blocked. */
abstract class DockerRuntimeAsyncAction : DumbAwareAction {
  constructor() : super()
  constructor(text: String) : super(text)

  /**
   * Final, so subclasses put their work in the suspend overload.
   */
  final override fun actionPerformed(e: AnActionEvent) {
    // Without a project, nothing runs.
    val project = e.project ?: return
    // Returns at once; the work goes on after the click.
    DockerMainCoroutineScopeHolder.getInstance().launch {
      actionPerformed(e, project)
    }
  }

  abstract suspend fun actionPerformed(e: AnActionEvent, project: Project)
}
