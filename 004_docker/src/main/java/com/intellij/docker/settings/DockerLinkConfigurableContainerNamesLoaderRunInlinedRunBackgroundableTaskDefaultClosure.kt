/*
 * Loads the link page's connection containers in a background task and hands them to the loader.
 * run blocks its worker thread on a temporary agent connection and keeps the result in a field.
 * onFinished then passes that field to loader.finished, so the loader gets null if run threw or
 * never completed.
 */
package com.intellij.docker.settings

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.utils.onTemporaryAgentConnection
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/** The link page's background load: the link's connection's containers, over a temporary agent connection, handed to the loader. */
internal class DockerLinkConfigurableContainerNamesLoaderRunInlinedRunBackgroundableTaskDefaultClosure(
  project: Project?,
  title: String,
  canBeCancelled: Boolean,
  private val configurable: DockerLinkConfigurable,
  private val loader: DockerLinkConfigurable.ContainerNamesLoader,
) : Task.Backgroundable(project, title, canBeCancelled) {
  private var containers: Collection<DockerAgentContainer>? = null

  override fun run(indicator: ProgressIndicator) {
    // runCatching turns any failure, including one raised by the connection, into a null list
    // instead of propagating it.
    containers = runCatching {
      runBlocking { configurable.server.configuration.onTemporaryAgentConnection(DockerLinkConfigurableContainerNamesLoaderRunContainersClosure2x1x1x1()) }.toList()
    }.getOrNull()
  }

  override fun onFinished() {
    // invokeLater delivers the result on the event dispatch thread rather than on the background
    // worker.
    ApplicationManager.getApplication().invokeLater { loader.finished(containers) }
  }
}
