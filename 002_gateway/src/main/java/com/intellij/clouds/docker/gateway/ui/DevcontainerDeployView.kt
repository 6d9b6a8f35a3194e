/*
 * Builds the Gateway connector view for a devcontainer as a multistage panel over one shared
 * DevcontainerDeployContext, and starts the connection when the last stage completes. The list of
 * stages depends on whether the server is already known, on withBuildingStage and on a registry
 * flag. withBuildingStage is true by default only when no project is given. On completion the view
 * either connects to the devcontainer the context already holds, or asks the context's strategy to
 * create one and connect. Going back resets the welcome screen instead.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.GatewayUiUtils
import com.intellij.clouds.docker.gateway.ui.stages.DevcontainerLocateRemoteProjectPanel
import com.intellij.clouds.docker.gateway.ui.stages.build.DevcontainerBuildingStagePanel
import com.intellij.clouds.docker.gateway.ui.stages.setup.DevcontainerSetupBuildContextStagePanel
import com.intellij.docker.agent.util.safeCatching
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.api.GatewayConnectionHandle
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.gateway.welcomeScreen.MultistagePanelDelegate
import com.jetbrains.gateway.welcomeScreen.WELCOME_SCREEN_SELECT_TAB_TOPIC
import com.jetbrains.gateway.welcomeScreen.WelcomeScreenTabSelectionListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DevcontainerDeployView(
  private val project: Project?,
  private val lifetime: Lifetime,
  private val context: DevcontainerDeployContext,
  private val withBuildingStage: Boolean = project == null,
  private val onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit = { _, _ -> }
) : GatewayConnectorView, MultistagePanelDelegate<DevcontainerDeployContext> {
  internal companion object {
    private val logger: Logger = logger<DevcontainerDeployView>()
  }

  override val component: JComponent

  init {
    val panels = buildList<MultistagePanel<DevcontainerDeployContext>> {
      context.apply {
        // The setup stage is added only when the context does not already know the server.
        val buildContextRequired = !isServerKnown()
        if (buildContextRequired) {
          add(DevcontainerSetupBuildContextStagePanel(lifetime, project,
                                                      when {
                                                        // Git data wins over local sources when both are
                                                        // set; with neither, the panel gets a null source.
                                                        context.gitData != null -> DevcontainerSetupBuildContextStagePanel.BuildSource.VCS_PROJECT
                                                        context.buildFromLocalSources != null -> DevcontainerSetupBuildContextStagePanel.BuildSource.LOCAL_PROJECT
                                                        else -> null
                                                      }))
        }

        if (withBuildingStage) {
          // The building stage is marked first only when no setup stage comes before it.
          add(DevcontainerBuildingStagePanel(project, this@DevcontainerDeployView, lifetime, isFirst = !buildContextRequired))
        }
      }

      // Optional panels always follow the built-in stages.
      addAll(additionalPanels())
    }
    component = MultistagePanelContainer(panels, context, this)
  }

  private fun additionalPanels(): List<MultistagePanel<DevcontainerDeployContext>> {
    // optional panel enabled by a registry flag
    return if (Registry.`is`("devcontainers.use.separate.project.panel") && withBuildingStage) {
      // The panel's disposable is nested in this view's lifetime, so it is disposed when that
      // lifetime ends.
      listOf(DevcontainerLocateRemoteProjectPanel(lifetime.createNestedDisposable()))
    } else {
      emptyList()
    }
  }

  override fun onMultistagePanelDone(context: DevcontainerDeployContext) {
    // The dialog or welcome screen is dismissed before any connection work is launched.
    GatewayUiUtils.closeDialogOrResetWelcomeScreen()
    if (withBuildingStage) {
      // These checks tie the two paths together. With a building stage the context must already
      // hold a devcontainer; without one it must not, and creating one then also needs a project.
      check(context.devcontainer != null)
      connectToDevcontainer(context)
    }
    else {
      check(context.devcontainer == null)
      createDevcontainerAndConnect(context)
    }
  }

  private fun connectToDevcontainer(context: DevcontainerDeployContext) {
    // The work is launched on the eternal lifetime rather than the view's, so it is not cancelled
    // when the view's lifetime ends. The caller's modality state is carried into the coroutine. A
    // failure is only logged as a warning and is not passed on to the caller.
    Lifetime.Eternal.launch(ModalityState.current().asContextElement()) {
      safeCatching {
        context.strategy.connectToDevcontainer(context, onDone)
      }.onFailure {
        logger.warn(it)
      }
    }
  }

  private fun createDevcontainerAndConnect(context: DevcontainerDeployContext) {
    // This throws IllegalStateException when the view was built without a project, because
    // creating a devcontainer needs one.
    check(project != null)
    Lifetime.Eternal.launch(ModalityState.current().asContextElement()) {
      safeCatching {
        context.strategy.createAndConnect(project, context, onDone)
      }.onFailure {
        logger.warn(it)
      }
    }
  }

  // The recent-connections tab is selected only if some connector was visited before.
  override fun onMultistagePanelBack(context: DevcontainerDeployContext) {
    // Reset the welcome screen when going back.
    GatewayUI.getInstance().reset()

    // Backward transition returns to the recent connections tab of the last visited connector.
    GatewayUI.getInstance().lastConnectorId?.let { id ->
      ApplicationManager.getApplication().messageBus.syncPublisher(WELCOME_SCREEN_SELECT_TAB_TOPIC)
        .selectRecentConnectionsTab(id)
    }
  }
}
