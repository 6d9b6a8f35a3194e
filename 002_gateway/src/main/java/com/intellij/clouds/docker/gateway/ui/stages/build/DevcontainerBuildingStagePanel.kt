/*
 * Shows the build stage of a multistage devcontainer wizard: a header row with stop and restart
 * buttons and a status label, an optional backend selection component, and a terminal that
 * displays a TTY pipe. `init` fills the lateinit fields, so it must run before `getComponent`,
 * `onEnter` or any button handler. Entering forward locks navigation, shows a spinner and launches
 * `DevcontainerBuildingStagePanelOnEnterClosure` inside `buildingLifetime`. Stop and restart
 * terminate that lifetime and replace it. Restart re-enters with the last stored context.
 */
package com.intellij.clouds.docker.gateway.ui.stages.build

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DevcontainersAdvancedSettings
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.isGatewayMode
import com.intellij.clouds.docker.gateway.ui.DevcontainerDeployView
import com.intellij.clouds.docker.gateway.ui.backendSelection.DevcontainerBackendSelectionComponent
import com.intellij.clouds.docker.gateway.ui.stages.DevcontainersMultistagePanel
import com.intellij.clouds.docker.gateway.utils.withSpecifiedIde
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.ui.utils.createTerminal
import com.intellij.docker.ui.utils.withH3Font
import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

internal class DevcontainerBuildingStagePanel(internal val project: Project?,
                                              internal val view: DevcontainerDeployView,
                                              private val mainLifetime: Lifetime,
                                              isFirst: Boolean) :
  DevcontainersMultistagePanel<DevcontainerDeployContext>(isFirst) {
  /**
   * Nested in `mainLifetime`, so the pipe and terminal registered to it are disposed when
   * `mainLifetime` terminates.
   */
  private val pipeDisposable = mainLifetime.createNestedDisposable("DockerDeployDevcontainerProgressPanel.pipe")

  /**
   * Stored in `init` so the restart handler and `updateUiOnError` can change wizard navigation
   * later.
   */
  internal lateinit var canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit

  private lateinit var panel: JPanel
  internal lateinit var pipe: DockerTerminalPipe.WithTty
  internal lateinit var statusLabel: JLabel
  private lateinit var restartButton: JButton
  internal lateinit var stopButton: JButton

  internal lateinit var buildingLifetime: LifetimeDefinition

  /**
   * Puts the header into its failed state: navigation flags become (true, false), stop is hidden,
   * restart is shown, and the error icon replaces the spinner.
   */
  internal fun updateUiOnError() {
    canGoBackAndForthConsumer(true, false)
    stopButton.isVisible = false
    restartButton.isVisible = true
    statusLabel.icon = AllIcons.General.Error
  }

  /**
   * Terminating cancels the coroutines launched in the current build lifetime. A fresh nested
   * lifetime replaces it so that a later `onEnter` launch does not run in an already terminated
   * lifetime.
   */
  private fun stop() {
    buildingLifetime.terminate()
    buildingLifetime = mainLifetime.createNested()
  }

  /**
   * Created in `init` only when the registry flag and the always-latest-backend setting are both
   * off, so every use is null-safe.
   */
  internal var myBackendSelectionComponent: DevcontainerBackendSelectionComponent? = null

  override fun init(
    context: DevcontainerDeployContext,
    canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit,
  ) {
    this.canGoBackAndForthConsumer = canGoBackAndForthConsumer

    if(!Registry.`is`("devcontainers.use.separate.project.panel") && !DevcontainersAdvancedSettings.getAlwaysUseLatestBackend()) {
      myBackendSelectionComponent = DevcontainerBackendSelectionComponent()
    }

    // The pipe runs on `mainLifetime`'s coroutine scope rather than `buildingLifetime`, so it
    // survives stop and restart.
    pipe = DockerTerminalPipe.WithTty(mainLifetime.coroutineScope).setShowCursor(false)

    buildingLifetime = mainLifetime.createNested()

    Disposer.register(pipeDisposable) {
      pipe.close()
    }

    val panel = panel {
      row {
        withH3Font(label(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.title")))
          .customize(UnscaledGaps(left = 4, right = 6))
          .resizableColumn()

        stopButton = button(IdeBundle.message("action.stop")) {
          stop()
        }.visible(false).component

        restartButton = button(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.action.restart")) {
          // Restart replays the context stored by the last forward `onEnter`; `check` throws
          // `IllegalStateException` if none was stored.
          val currentContext = myLastContext
          check(currentContext != null)

          restartButton.isVisible = false
          canGoBackAndForthConsumer(false, false)
          myBackendSelectionComponent?.reset()

          // Stopping first gives the rerun a fresh lifetime, and passing true gets past
          // `onEnter`'s backward-navigation early return.
          stop()
          onEnter(currentContext, true)
        }.component

        statusLabel = label("").customize(UnscaledGaps(right = 24)).component
      }.bottomGap(BottomGap.NONE).topGap(TopGap.SMALL)

      // Inserted between the header row and the terminal row when present.
      myBackendSelectionComponent?.installTo(this)

      row {
        val component = createTerminal(pipe).also {
          Disposer.register(pipeDisposable, it)
        }.component

        cell(component).align(Align.FILL).applyToComponent {
          // Keeps the computed preferred width but fixes the preferred height at 500.
          preferredSize = Dimension(preferredSize.width, 500)
        }
      }.resizableRow()
    }
    panel.apply()
    this.panel = panel
  }

  override fun getComponent(context: DevcontainerDeployContext): JPanel {
    return panel
  }

  private var myLastContext: DevcontainerDeployContext? = null

  /**
   * Backward navigation returns early, so the header state and any running build are left as they
   * are.
   */
  override fun onEnter(context: DevcontainerDeployContext, isForward: Boolean) {
    if (!isForward) {
      return
    }

    // Remembered for the restart button.
    myLastContext = context

    canGoBackAndForthConsumer(false, false)
    stopButton.isVisible = true
    restartButton.isVisible = false
    statusLabel.icon = AnimatedIcon.Default.INSTANCE

    // Passing the current modality as a context element lets UI work inside the coroutine run
    // under the wizard's modality. The launch is cancelled when `stop` terminates
    // `buildingLifetime`.
    buildingLifetime.launch(ModalityState.current().asContextElement(),
                            action = DevcontainerBuildingStagePanelOnEnterClosure(context, this))
  }

  /**
   * Going forward, a selected IDE is applied to the context only in gateway mode. It returns true
   * in every case, so leaving is never blocked.
   */
  override suspend fun onGoingToLeave(context: DevcontainerDeployContext, isForward: Boolean): Boolean {
    if (isForward) {
      myBackendSelectionComponent?.getSelectedIde()?.let { ide ->
        if(context.isGatewayMode) {
          context.withSpecifiedIde(ide)
        }
      }
    }

    return true
  }

  /**
   * The build stage is never skipped, in either direction.
   */
  override fun shouldSkip(context: DevcontainerDeployContext, isForward: Boolean): Boolean {
    return false
  }

  override fun forwardButtonText(): String {
    return DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.continue")
  }

  companion object {
    internal val logger = logger<DevcontainerBuildingStagePanel>()
  }
}
