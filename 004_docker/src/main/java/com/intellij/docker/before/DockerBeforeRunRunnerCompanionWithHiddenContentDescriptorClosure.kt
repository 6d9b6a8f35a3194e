package com.intellij.docker.before

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon
import javax.swing.JComponent

/** The run's descriptor with the same console, process and presentation, but with its content hidden: a Docker
 * before-run step gets no run tab of its own. */
internal class DockerBeforeRunRunnerCompanionWithHiddenContentDescriptorClosure(
  executionConsole: ExecutionConsole?,
  processHandler: ProcessHandler?,
  component: JComponent?,
  displayName: String?,
  icon: Icon?,
  restartActions: Array<AnAction>?,
) : RunContentDescriptor(executionConsole, processHandler, component, displayName, icon, restartActions) {
  /**
   * Returning true hides the content, so the before-run step gets no run tab beside the
   * configuration it precedes.
   */
  override fun isHiddenContent(): Boolean = true
}
