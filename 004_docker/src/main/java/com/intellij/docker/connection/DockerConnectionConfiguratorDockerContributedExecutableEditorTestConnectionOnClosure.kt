/*
 * Runs the body of a connection test inside the scope it is given, starting two sibling coroutines
 * that run concurrently. One is built from
 * DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure1x1 with the
 * same modality, configuration and editor. The other queries the compose version and writes the
 * Result into the editor's compose path field.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.cli.DockerComposeCli
import com.intellij.docker.ui.utils.updateExecutableVersion
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure(
  private val callerModalityState: ModalityState,
  private val configuration: DockerCloudConfiguration,
  private val editor: DockerConnectionConfigurator.DockerContributedExecutableEditor,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Launch coroutines concurrently
    scope.launch(
      block = DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure1x1(
        callerModalityState, configuration, editor
      )
    )

    scope.launch {
      val composeVersionResult = safeCatching {
        // The outcome is kept as a Result, so a failure can be displayed in the field like a
        // successful version.
        DockerComposeCli.getVersion(configuration.createDockerComposeCli())
      }

      // Swing fields must be updated on the EDT. Using the caller's modality lets this run while a
      // modal dialog opened under that state is still showing.
      withContext(Dispatchers.EDT + callerModalityState.asContextElement()) {
        updateExecutableVersion(editor.myDockerComposePath, composeVersionResult)
      }
    }
  }
}
