package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DevcontainersAdvancedSettings
import com.intellij.clouds.docker.gateway.DockerGatewayIcons
import com.intellij.clouds.docker.gateway.utils.isDevcontainerFile
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.action.MaybeSingeActionPopupGroup
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.utils.createDefaultDockerServer
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct

import java.nio.file.Path

/**
 * Popup with one create action per visible Docker server, or per IDE product when the server has
 * no native devcontainer mode.
 */
open class DevcontainerCreateWithMountedSourcesGroup : MaybeSingeActionPopupGroup() {
  private var postInvoke: (() -> Unit)? = null

  override fun update(e: AnActionEvent) {
    val path = e.project?.projectFilePath?.let {
      Path.of(it).asEelPath().descriptor
    }
    // Shown only for local projects whose current file is a devcontainer file; a remote or missing
    // project path hides it.
    val isVisible = path is LocalEelDescriptor && e.getData(PlatformDataKeys.PSI_FILE)?.isDevcontainerFile() ?: false
    e.presentation.isEnabledAndVisible = isVisible
    if (isVisible) {
      super.update(e)
    }
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val eelDescriptor = e?.project?.projectFilePath?.let { Path.of(it).asEelPath().descriptor }
    // Remote projects get no children, the same local-only rule as in update.
    if (eelDescriptor !is LocalEelDescriptor) return emptyArray()

    // If no configured server is visible, a default server is used, so the list is never empty
    // here.
    val servers: List<RemoteServer<DockerCloudConfiguration>> =
      getDockerServers()
        .filter { (it.configuration as DockerCloudConfiguration).isVisibleInProject(null) }
        .nullize() ?: listOf(createDefaultDockerServer())

    if (servers.isEmpty()) {
      showNoDockerConfigurationNotification(e?.project)
      return emptyArray()
    }

    // Per-product actions are offered only when the separate project panel is off and the latest
    // backend is always used.
    val openProjectInGateway = !Registry.`is`("devcontainers.use.separate.project.panel") && DevcontainersAdvancedSettings.alwaysUseLatestBackend
    val products = if (openProjectInGateway) IntelliJPlatformProduct.entries.filter(IntelliJPlatformProduct::showInGateway) else emptyList()

    val actions = buildList {
      servers.forEach { server ->
        val supportsDevcontainers = DockerCloudConfiguration.supportsNativeDevcontainerMode(server.configuration)
        if (openProjectInGateway && !supportsDevcontainers) {
          // One server lists its products directly; with several servers, each server gets its own
          // nested popup named after it.
          if (servers.size == 1) {
            addAll(products.mapToAction(server, getModelFile(), postInvoke))
          }
          else {
            val actionGroup = DefaultActionGroup(server.name, null, DockerGatewayIcons.DevContainers)
            actionGroup.isPopup = true
            actionGroup.addAll(products.mapToAction(server, getModelFile(), postInvoke))
            add(actionGroup)
          }
        }
        else add(DevcontainerCreateWithMountedSources(server, null, getModelFile(), postInvoke) {
          it.icon = DockerGatewayIcons.DevContainers
          it.text = server.name
        })
      }
    }

    return actions.toTypedArray()
  }

  /**
   * Returns null here, so the actions use the file from the event; subclasses can supply a fixed
   * file.
   */
  protected open fun getModelFile(): Path? {
    return null
  }

  fun setPostInvoke(postInvoke: () -> Unit) {
    this.postInvoke = postInvoke
  }
}
