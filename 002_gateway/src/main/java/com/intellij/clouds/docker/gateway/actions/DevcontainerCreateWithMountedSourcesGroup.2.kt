package com.intellij.clouds.docker.gateway.actions

import com.intellij.CommonBundle
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.settings.DockerConnectionsListConfigurable
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.SystemInfo
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import java.nio.file.Path

private const val DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY = "Do.Not.Show.Devcontainers.Mount.Sources.Warning"

/**
 * Builds one action per product, in iteration order, each sharing the same server, model file and
 * post-invoke callback.
 */
internal fun Iterable<IntelliJPlatformProduct>.mapToAction(
  server: RemoteServer<DockerCloudConfiguration>,
  modelFile: Path,
  postInvoke: () -> Unit
): List<AnAction> =
  map { ideProduct ->
    DevcontainerCreateWithMountedSources(server, ideProduct, modelFile, postInvoke) {
      icon = ideProduct.icon
      text = ideProduct.ideName
    }
  }

internal fun shouldInformUserAboutPerformanceDegradation(server: RemoteServer<DockerCloudConfiguration>): Boolean {
  // The warning applies only when the Docker configuration lacks native devcontainer mode and the
  // host is Windows or macOS; it stays silent once the user has ticked the do-not-ask box, whose
  // flag persists across sessions.
  return !DockerCloudConfiguration.supportsNativeDevcontainerMode(server.configuration) &&
         (SystemInfo.isWindows || SystemInfo.isMac) &&
         !PropertiesComponent.getInstance().getBoolean(DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY)
}

internal fun informUserAboutPerformanceDegradation(): Boolean {
  val doNotAsk = object : DoNotAskOption.Adapter() {
    override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
      // Stores the checkbox state whatever button closed the dialog, so ticking it and then
      // cancelling still suppresses later warnings.
      PropertiesComponent.getInstance().setValue(DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY, isSelected)
    }
  }

  // Returns true only when the user accepts the warning; cancelling or closing the dialog gives
  // false.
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
          // Opens the Docker connections settings for the given project; the notification is
          // expired afterwards so its action cannot be run a second time.
          ShowSettingsUtil.getInstance().editConfigurable(project, DockerConnectionsListConfigurable(project))
          notification.expire()
        }
      })
    },
    project
  )
}
