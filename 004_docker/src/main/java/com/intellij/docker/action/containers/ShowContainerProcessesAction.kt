/*
 * Shows a running container's process list as JSON in an editor tab, fetching it on the IO context
 * and reusing the inspect action's JSON consumer.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.action.DockerInspectAction
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerPhysicalRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.openapi.actionSystem.AnActionEvent

internal class ShowContainerProcessesAction : ContainerActionBase() {
    override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
        // Without a project there is nowhere to open the editor, so the action does nothing.
        val project = e.project ?: return
        val processesJson = runtime.processesJson().awaitOnIO()
        val consumer = DockerInspectAction.ShowAsJsonConsumer(project, runtime as DockerPhysicalRuntime<*>, DockerBundle.message("ShowContainerProcessesAction.tab.title"))
        consumer.showAsJsonEditor(processesJson!!)
    }

    override fun isEnabled(runtime: DockerApplicationRuntime): Boolean {
        return runtime.isRunning
    }
}
