/*
 * Creates a devcontainer for the service view and returns a result that holds the container as a
 * deferred value. The companion build first checks whether the project is trusted. For an
 * untrusted project it shows a warning and returns a result that has already failed, so no builder
 * runs. Otherwise the context's native-mode flag picks the base builder or the gateway builder.
 */
package com.intellij.clouds.docker.gateway.deploy

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.isNativeMode
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class DevcontainerInServiceViewBuilder<R : DevcontainerInServiceViewBuilder.Result>(
  internal val project: Project,
  internal val context: DevcontainerDeployContext,
) {
  abstract fun build(): R

  /**
   * Builders choose R, so a subclass may carry more than the container promise.
   */
  open class Result(val containerPromise: Deferred<DockerAgentContainer>)

  companion object {
    fun build(project: Project, context: DevcontainerDeployContext): Result {
      // This check comes before any builder is made, so nothing is built for an untrusted project.
      if (!TrustedProjects.isProjectTrusted(project)) {
        NotificationGroupManager.getInstance().getNotificationGroup("Devcontainers")
          .createNotification(
            DockerGatewayBundle.message("Devcontainer.build.untrusted.project.notification.title"),
            DockerGatewayBundle.message("Devcontainer.build.untrusted.project.notification.content"),
            NotificationType.WARNING
          ).notify(project)
        // An already failed deferred keeps the return type unchanged. Anyone awaiting it gets an
        // IllegalStateException that carries the notification text.
        val containerPromise = CompletableDeferred<DockerAgentContainer>()
        containerPromise.completeExceptionally(IllegalStateException(DockerGatewayBundle.message("Devcontainer.build.untrusted.project.notification.content")))
        return Result(containerPromise)
      }
      return when (context.isNativeMode) {
        true -> {
          DevcontainerInServiceViewBaseBuilder(project, context).build()
        }
        else -> {
          DevcontainerInServiceViewGatewayBuilder(project, context).build()
        }
      }
    }
  }
}
