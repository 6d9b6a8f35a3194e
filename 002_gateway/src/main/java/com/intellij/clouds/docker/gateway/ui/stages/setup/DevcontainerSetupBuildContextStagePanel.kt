/*
 * Collects the first wizard stage's input: a Docker connection, plus either a local
 * devcontainer.json or a git repository with its branch and model path. init builds the form once.
 * onEnter refills the connection list and restores earlier answers from the context each time the
 * stage is shown. onGoingToLeave checks the answers on a forward move and writes them into the
 * context. The two radio properties decide which source rows show and which branch of that check
 * runs, and a failed check shows an error dialog and keeps the stage open.
 */
package com.intellij.clouds.docker.gateway.ui.stages.setup

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.ui.stages.DevcontainersMultistagePanel
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.DevcontainerPaths
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.utils.addToServersManagerIfNeeded
import com.intellij.docker.utils.createDefaultDockerServer
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JList
import kotlin.io.path.isRegularFile

/**
 * First stage of the wizards: the Docker connection to build on and where the dev container's sources come from (a
 * devcontainer.json of a local project, mounted, or a git repository cloned into a volume). Leaving it forward puts
 * the choice into the context; [buildSource] preselects the kind of sources.
 */
internal class DevcontainerSetupBuildContextStagePanel(private val lifetime: Lifetime,
                                                       private val project: Project?,
                                                       private val buildSource: BuildSource? = null) :
  DevcontainersMultistagePanel<DevcontainerDeployContext>(isFirst = true) {

  /**
   * Only VCS_PROJECT selects the git rows at start; LOCAL_PROJECT and a null buildSource both
   * select the local file.
   */
  enum class BuildSource { VCS_PROJECT, LOCAL_PROJECT }

  /**
   * Refilled on every onEnter, so its items follow the connections known at that moment.
   */
  private val servers = CollectionComboBoxModel<RemoteServer<DockerCloudConfiguration>>()
  /**
   * The two properties start as opposites and stay so because their radio buttons share one
   * buttons group; for example VCS_PROJECT gives fromGit true and fromLocal false.
   */
  private val fromGit = AtomicBooleanProperty(buildSource == BuildSource.VCS_PROJECT)
  private val fromLocal = AtomicBooleanProperty(buildSource != BuildSource.VCS_PROJECT)
  private val modelFileField = JBTextField()
  private val urlField = JBTextField()
  /**
   * Starts at the same branch that onGoingToLeave falls back to when the field is left blank.
   */
  private val branchField = JBTextField("main")
  private val modelPathField = JBTextField()
  /**
   * Assigned only in init, so init must run before getComponent or any error dialog.
   */
  private lateinit var component: JComponent

  override fun init(context: DevcontainerDeployContext, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) {
    // A project's own devcontainer.json is offered first.
    project?.basePath?.let { Path.of(it, ".devcontainer", "devcontainer.json") }?.takeIf { it.isRegularFile() }
      ?.let { modelFileField.text = it.toString() }
    // Each row bound with visibleIf shows or hides as soon as its property changes, so switching
    // the radio buttons swaps the local row for the three git rows.
    component = panel {
      row(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.connection")) {
        // The combo box shares the servers model, so the replaceAll calls in onEnter change its
        // items.
        comboBox(servers, ServerRenderer())
      }
      buttonsGroup {
        row { radioButton(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.local")).bindSelected(fromLocal) }
        row { radioButton(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.git")).bindSelected(fromGit) }
      }
      row(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.model.file")) { cell(modelFileField) }.visibleIf(fromLocal)
      row(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.repository")) { cell(urlField) }.visibleIf(fromGit)
      row(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.branch")) { cell(branchField) }.visibleIf(fromGit)
      row(DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.model.path")) { cell(modelPathField) }.visibleIf(fromGit)
    }
  }

  override fun getComponent(context: DevcontainerDeployContext): JComponent = component

  override fun onEnter(context: DevcontainerDeployContext, isForward: Boolean) {
    // The connections may have changed since the stage was last shown; a default one is offered when there is none.
    val known = getDockerServers().nullize() ?: listOf(createDefaultDockerServer())
    // The server applied to the context on an earlier forward pass wins over the combo box's last
    // selection, which is null on the first entry.
    val selected = context.getStrategyOrNull()?.server ?: servers.selected
    servers.replaceAll(known)
    // Matching uses equality against the freshly read list: a previous choice a in [b, a] stays
    // selected, and if a is gone the first entry b is chosen.
    servers.selectedItem = known.firstOrNull { it == selected } ?: known.first()
    // Only a non-null source is copied back, so a fresh context keeps the devcontainer.json
    // prefilled in init.
    context.buildFromLocalSources?.let { modelFileField.text = it.modelFile.toString() }
    // A null model path shows as an empty field.
    context.gitData?.let {
      urlField.text = it.url
      branchField.text = it.branch
      modelPathField.text = it.modelPath ?: ""
    }
  }

  override suspend fun onGoingToLeave(context: DevcontainerDeployContext, isForward: Boolean): Boolean {
    // Going back leaves without any check and without touching the context.
    if (!isForward) return true
    // Every error return comes before any context write, so a rejected forward step leaves the
    // context as it was.
    val server = servers.selected ?: return error("DevcontainerSetupBuildContextStagePanel.error.no.connection")
    if (fromGit.get()) {
      // The return inside ifEmpty leaves onGoingToLeave itself with false; the text is trimmed
      // first, so spaces alone count as empty.
      val url = urlField.text.trim().ifEmpty { return error("DevcontainerSetupBuildContextStagePanel.error.no.repository") }
      // A blank branch becomes "main" and a blank model path null; for example " dev " becomes
      // "dev".
      context.gitData = DevcontainerBuildStrategy.GitData(url, branchField.text.trim().ifEmpty { "main" }, modelPathField.text.trim().ifEmpty { null })
      // Only one kind of source stays in the context and the other is cleared, so onEnter later
      // restores just that one.
      context.buildFromLocalSources = null
    }
    else {
      // A relative path is resolved against the working directory; an empty field resolves to that
      // directory, which is no regular file and so is rejected below.
      val modelFile = Path.of(modelFileField.text.trim()).toAbsolutePath()
      // Also rejected when no sources folder can be computed for the file; the dialog shows the
      // absolute path.
      val sources = modelFile.takeIf { it.isRegularFile() }?.let { DevcontainerPaths.computeSourcesMountPath(it) }
                    ?: return error("DevcontainerSetupBuildContextStagePanel.error.no.model.file", modelFile)
      context.buildFromLocalSources = DevcontainerBuildStrategy.LocalBuildData(modelFile, sources, true)
      context.gitData = null
    }
    // Registered and applied only after the source is accepted; onEnter reads this server back
    // through the context's strategy.
    server.addToServersManagerIfNeeded()
    context.applyServer(server)
    return true
  }

  /**
   * Returns false so callers can write return error(...) to keep the stage; the dialog is parented
   * to the form.
   */
  private fun error(key: String, vararg params: Any): Boolean {
    Messages.showErrorDialog(component, DockerGatewayBundle.message(key, *params), DockerGatewayBundle.message("DockerGatewayConnector.title"))
    return false
  }

  override fun forwardButtonText(): String = DockerGatewayBundle.message("DevcontainerSetupBuildContextStagePanel.build")

  private class ServerRenderer : ColoredListCellRenderer<RemoteServer<DockerCloudConfiguration>>() {
    override fun customizeCellRenderer(list: JList<out RemoteServer<DockerCloudConfiguration>>, value: RemoteServer<DockerCloudConfiguration>?,
                                       index: Int, selected: Boolean, hasFocus: Boolean) {
      // A null value, as with no selection, is drawn as empty text.
      append(value?.name ?: "")
    }
  }
}
