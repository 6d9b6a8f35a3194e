/*
 * Runs the work done on entering the devcontainer build stage. In native mode it only creates the
 * container and then refreshes the stage panel. In gateway mode it creates the container and
 * finalizes the gateway context. It then either resolves a preselected IDE and prepares backend
 * and client, or marks the stage done and waits for the backend selection component. Panel updates
 * run on Dispatchers.EDT, while container and backend work runs in the caller's coroutine context.
 */
package com.intellij.clouds.docker.gateway.ui.stages.build

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.build.createDevcontainer
import com.intellij.clouds.docker.gateway.build.createDevcontainerAndFinalizeGatewayContextPreparation
import com.intellij.clouds.docker.gateway.deploy.prepareBackendAndClient
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.intellij.clouds.docker.gateway.isGatewayMode
import com.intellij.clouds.docker.gateway.isNativeMode
import com.intellij.clouds.docker.gateway.utils.BackendsProvider
import com.intellij.clouds.docker.gateway.utils.withSpecifiedIde
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.terminal.pipe.executeWithTtyInfo
import com.intellij.docker.ui.utils.asProgressIndicator
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnEnterCoroutine(private val context: DevcontainerDeployContext,
                                private val agent: DockerAgent,
                                private val panel: DevcontainerBuildingStagePanel) {
  suspend fun execute() {
    if (context.isNativeMode) {
      createDevcontainer(context, agent, null)
      withContext(Dispatchers.EDT) {
        panel.updateStagePanel(context)
      }
    } else {
      // Any non-native context must be in gateway mode, otherwise check throws
      // IllegalStateException before any container is created.
      check(context.isGatewayMode) { "Gateway strategy is required for non-native devcontainer flow" }
      val strategy = context.getGatewayStrategy()
      val hostAccessor = createDevcontainerAndFinalizeGatewayContextPreparation(context, agent, null)

      if (strategy.preselectedIde != null) {
        // A preselected IDE and a backend selection component must not both exist, otherwise check
        // throws.
        check(panel.myBackendSelectionComponent == null)

        panel.pipe.executeWithTtyInfo(DockerGatewayBundle.message("DockerCreateDevcontainerPanel.computing.backend")) {
          val availableIdes = BackendsProvider.getInstance().getAvailableIdes(hostAccessor, true)
          // first throws NoSuchElementException when no available IDE has the preselected product
          // code.
          val selectedIde = availableIdes.first { it.product.productCode == strategy.preselectedIde!!.productCode }
          context.withSpecifiedIde(selectedIde)
        }

        // Terminating buildingLifetime cancels the indicator that prepareBackendAndClient
        // receives.
        val progressIndicator = panel.pipe.asProgressIndicator().also { progress -> panel.buildingLifetime.onTermination { progress.cancel() } }
        context.prepareBackendAndClient(progressIndicator)
        withContext(Dispatchers.EDT) {
          panel.view.onMultistagePanelDone(context)
        }
      } else {
        // Without a preselected IDE, the status shows success and the stop button is hidden before
        // the user picks a backend.
        withContext(Dispatchers.EDT) {
          panel.statusLabel.icon = null
          panel.stopButton.isVisible = false
          panel.statusLabel.icon = AllIcons.General.InspectionsOK
        }
        if (panel.myBackendSelectionComponent != null) {
          panel.myBackendSelectionComponent!!.awaitInitialization(hostAccessor, hostAccessor.executor.devcontainer)
        }
        // Reached only after any selection component has finished awaitInitialization.
        panel.canGoBackAndForthConsumer.invoke(true, true)
      }

    }
  }


}
