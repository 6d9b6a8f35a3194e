/*
 * A popup group of "create dev container with mounted sources" actions, shown only for projects on
 * the local machine when the current PSI file is a devcontainer file. Its children are built on
 * demand, one entry per Docker server visible in the project. When opening in Gateway is enabled
 * and a server lacks native devcontainer mode, that server's entry expands into one action per
 * Gateway IDE product. The helper functions below handle the performance warning (with a persisted
 * do-not-ask choice) and the notification shown when no Docker configuration is available.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DevcontainersAdvancedSettings
import com.intellij.clouds.docker.gateway.DockerGatewayIcons
import com.intellij.clouds.docker.gateway.utils.isDevcontainerFile
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.supportsNativeDevcontainerMode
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
import com.intellij.CommonBundle
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.settings.DockerConnectionsListConfigurable
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.SystemInfo

import java.nio.file.Path

open class DevcontainerCreateWithMountedSourcesGroup : MaybeSingeActionPopupGroup() {
  private var postInvoke: (() -> Unit)? = null

  override fun update(e: AnActionEvent) {
    val path = e.project?.projectFilePath?.let {
      Path.of(it).asEelPath().descriptor
    }
    // Elvis binds tighter than &&, so a missing PSI file counts as not a devcontainer file and
    // hides the group.
    val isVisible = path is LocalEelDescriptor && e.getData(PlatformDataKeys.PSI_FILE)?.isDevcontainerFile() ?: false
    e.presentation.isEnabledAndVisible = isVisible
    if (isVisible) {
      // The base update runs only for a visible group, so a hidden group keeps its disabled state.
      super.update(e)
    }
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val eelDescriptor = e?.project?.projectFilePath?.let { Path.of(it).asEelPath().descriptor }
    // A missing project, a missing project file or a non-local environment all give an empty
    // group.
    if (eelDescriptor !is LocalEelDescriptor) return emptyArray()

    // Servers whose configuration is not visible in this project are dropped. If nullize yields
    // null, a single default server is offered instead.
    val servers: List<RemoteServer<DockerCloudConfiguration>> =
      getDockerServers()
        .filter { (it.configuration as DockerCloudConfiguration).isVisibleInProject(null) }
        .nullize() ?: listOf(createDefaultDockerServer())

    // The user is told and offered a shortcut to the Docker settings; a missing project just
    // yields no children.
    if (servers.isEmpty()) {
      showNoDockerConfigurationNotification(e?.project ?: return emptyArray())
      return emptyArray()
    }

    // Per-IDE actions are built only when the separate project panel registry flag is off and the
    // advanced setting to always use the latest backend is on; otherwise `products` stays empty.
    val openProjectInGateway = !Registry.`is`("devcontainers.use.separate.project.panel") && DevcontainersAdvancedSettings.getAlwaysUseLatestBackend()
    val products = if (openProjectInGateway) IntelliJPlatformProduct.entries.filter(IntelliJPlatformProduct::showInGateway) else emptyList()

    val actions = buildList {
      servers.forEach { server ->
        val supportsDevcontainers = server.configuration.supportsNativeDevcontainerMode()
        // For example, one such server and three products gives three flat actions, while two
        // servers give two popup submenus named after the servers, each holding three actions.
        if (openProjectInGateway && !supportsDevcontainers) {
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
   * Subclasses can override this to pin a model file; null lets each action find the file from its
   * event.
   */
  protected open fun getModelFile(): Path? {
    return null
  }

  /**
   * The callback is captured when getChildren builds the actions, so it must be set before then to
   * reach them.
   */
  fun setPostInvoke(postInvoke: () -> Unit) {
    this.postInvoke = postInvoke
  }
}

/**
 * Key of the application-wide PropertiesComponent flag that stores the "do not ask again" choice.
 */
private const val DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY = "Do.Not.Show.Devcontainers.Mount.Sources.Warning"

/**
 * One action per product, each preselecting that IDE and showing its name and icon.
 */
internal fun Iterable<IntelliJPlatformProduct>.mapToAction(
  server: RemoteServer<DockerCloudConfiguration>,
  modelFile: Path?,
  postInvoke: (() -> Unit)?
): List<AnAction> =
  map { ideProduct ->
    DevcontainerCreateWithMountedSources(server, ideProduct, modelFile, postInvoke) {
      it.icon = ideProduct.icon
      it.text = ideProduct.ideName
    }
  }

/**
 * True only on Windows or macOS, for servers without native devcontainer mode, and only while the
 * user has not opted out.
 */
internal fun shouldInformUserAboutPerformanceDegradation(server: RemoteServer<DockerCloudConfiguration>): Boolean {
  return !server.configuration.supportsNativeDevcontainerMode() &&
         (SystemInfo.isWindows || SystemInfo.isMac) &&
         !PropertiesComponent.getInstance().getBoolean(DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY)
}

/**
 * Shows a yes/no warning and returns true only when the user chooses to continue. The do-not-ask
 * checkbox state is saved whichever button closes the dialog.
 */
internal fun informUserAboutPerformanceDegradation(): Boolean {
  val doNotAsk = object : DoNotAskOption.Adapter() {
    override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
      PropertiesComponent.getInstance().setValue(DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY, isSelected)
    }
  }

  return MessageDialogBuilder.yesNo(
    DockerGatewayBundle.message("action.Dev.Container.Create.text"),
    DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.performance.degradation.warning")
  )
    .asWarning()
    .doNotAsk(doNotAsk)
    .yesText(DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.performance.degradation.ok"))
    .noText(CommonBundle.getCancelButtonText())
    .guessWindowAndAsk()
}

/**
 * Posts a warning in the "Docker" notification group; its action opens the Docker connections
 * settings and then expires the notification.
 */
internal fun showNoDockerConfigurationNotification(project: Project) {
  Notifications.Bus.notify(
    Notification(
      "Docker",
      DockerGatewayBundle.message("action.Dev.Container.Create.text"),
      DockerGatewayBundle.message("DevcontainerCreateWithMountedSourcesGroup.no.suitable.docker.configuration"),
      NotificationType.WARNING
    ).apply {
      addAction(object : NotificationAction(DockerGatewayBundle.message("DevcontainerCreateWithMountedSourcesGroup.configure.docker")) {
        override fun actionPerformed(e: AnActionEvent, notification: Notification) {
          ShowSettingsUtil.getInstance().editConfigurable(project, DockerConnectionsListConfigurable(project))
          notification.expire()
        }
      })
    },
    project
  )
}
