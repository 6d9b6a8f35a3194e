/*
 * Tests a podman connection by asking the configuration's podman CLI for its version off the UI
 * thread. The outcome is captured as a Result and passed to a closure that runs on the EDT in the
 * caller's modality.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.util.safeCatching
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The podman connection test: the podman version (or why podman could not run) shown on the executable field. */
internal class PodmanConnectionExecutableEditorTestConnectionOnClosure(
  private val callerModalityState: ModalityState,
  private val configuration: DockerCloudConfiguration,
  private val editor: PodmanConnectionExecutableEditor,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val podmanVersionResult: Result<String> = safeCatching {
      // A null version and any exception thrown while getting the CLI or its version both end as a
      // failed result.
      configuration.getMandatoryPodmanConfigurationData().podmanCli.version()?.toString() ?: error("podman printed no version")
    }
    // The caller's modality lets the result reach the editor while the caller's modal dialog is
    // open.
    withContext(Dispatchers.EDT + callerModalityState.asContextElement(),
                PodmanConnectionExecutableEditorTestConnectionOnClosure1x1(editor, podmanVersionResult))
  }
}
