package com.intellij.clouds.docker.gateway.ui.stages.build

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.effectiveConfig
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.createAgent
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

/**
 * The build the building stage runs when entered: connects to the context's Docker connection (through the project's
 * connection node when there is a project), builds the dev container with its messages in the stage's terminal, and on
 * failure prints the error there and lets the user go back or restart.
 */
internal class DevcontainerBuildingStagePanelOnEnterClosure(private val context: DevcontainerDeployContext,
                                                            private val panel: DevcontainerBuildingStagePanel) :
  suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    safeCatching {
      val server = context.effectiveConfig
      // With a project, the connection node's agent is reused once its connection is ready.
      // Without one, a new agent is created from the configuration.
      val agent = panel.project?.let { DockerServerRuntimesManager.getInstance(it).getOrCreateConnection(server).await().agent }
                  ?: server.configuration.createAgent()
      // Running in the pipe's context sends the build's messages to the stage's terminal.
      withContext(panel.pipe) {
        OnEnterCoroutine(context, agent, panel).execute()
      }
    }.onFailure {
      // Cancellation is rethrown, so leaving the stage stops the build rather than being reported
      // as an error.
      if (it is CancellationException) throw it
      DevcontainerBuildingStagePanel.logger.warn(it)
      panel.pipe.printError(it.message ?: it.toString())
      // The error is already printed when the UI switches to its error state; UI changes go to the
      // EDT.
      withContext(Dispatchers.EDT) { panel.updateUiOnError() }
    }
  }
}

/** The dev container is built in native mode, where there is no backend to choose: the stage shows success and the wizard is done. */
internal fun DevcontainerBuildingStagePanel.updateStagePanel(context: DevcontainerDeployContext) {
  // The build is over, so there is nothing left to stop.
  stopButton.isVisible = false
  statusLabel.icon = AllIcons.General.InspectionsOK
  view.onMultistagePanelDone(context)
}
