/*
 * Builds the connection's docker CLI, asks it for the client version and hands the outcome,
 * success or failure, to a closure that runs on the EDT in the caller's modality. No exception
 * leaves the version step: a missing CLI, a failed run or no version line all become a failed
 * result.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.cli.run
import com.intellij.docker.agent.util.safeCatching
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The docker half of the connection test: the client's version shown on the docker executable field. */
internal class DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure1x1(
  private val callerModalityState: ModalityState,
  private val configuration: DockerCloudConfiguration,
  private val editor: DockerConnectionConfigurator.DockerContributedExecutableEditor,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dockerVersionResult: Result<String> = safeCatching {
      val cli = configuration.createDockerCli() ?: error("No docker CLI for this connection")
      // The version is the last non-blank printed line; output with only blank lines gives null
      // and so the error below.
      cli.run("version", "--format", "{{.Client.Version}}") { lines -> lines.lastOrNull { it.isNotBlank() } }
        ?: error("The docker CLI printed no version")
    }
    // The caller's modality state goes into the context, so the editor update can run while the
    // caller's modal dialog is still open.
    withContext(Dispatchers.EDT + callerModalityState.asContextElement(),
                DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure1x1x1(editor, dockerVersionResult))
  }
}
