/*
 * Reads the devcontainer's host configuration and forwards each port it lists from a container to
 * the local machine. forwardPorts resolves the project's Docker eel machine and devcontainer,
 * parses each "[host:]port" entry, picks the eel API of the default container or of a named
 * compose service, opens a tunnel in the project's forwarding coroutine scope, and records the
 * port in a model stored on the project. A bad port or unknown service throws UserError, which
 * stops the loop and is reported through showError.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.readConfig
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.dockerNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelTunnelsApi
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.eel.provider.utils.IjentTunnelsUtil
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.Nls

object DevcontainerIjentPortForwarder {
  /**
   * Carries a localized message shown to the user as is; forwardPorts catches only this type, so
   * other exceptions reach its caller.
   */
  private class UserError(@Nls msg: String) : Exception(msg)
  private val logger = logger<DevcontainerIjentPortForwarder>()

  suspend fun forwardPorts(project: Project) {
    try {
      // Projects not backed by a DockerEelMachine, and containers that are not devcontainers,
      // return quietly without storing a model.
      val eelMachine = project.getEelMachine() as? DockerEelMachine ?: return
      val mainEelApi = eelMachine.toEelApi(project.getEelDescriptor())
      val server = eelMachine.getValidServerAndContainer().first

      val model = DevcontainerPortModel()
      val serverContainer = eelMachine.computeContainer()
      val mainContainer = Devcontainer.asDevcontainer(serverContainer) ?: return

      @NlsSafe val hostConfigFilename = "/.jbdevcontainer/config/JetBrains/host-config.json"
      // A failed read is reported but not fatal: hostConfig becomes null, nothing is forwarded and
      // an empty model is still stored.
      val hostConfig = safeCatching { mainContainer.readConfig() }
        .onFailure { showError(it, DockerBundle.message("devcontainer.notification.failed.to.read.configuration",
                                                        hostConfigFilename, it::class.simpleName)) }
        .getOrNull()
      hostConfig?.forwardPorts?.forEach { (entry, _) ->
        val devcontainerPort = entry.toDevcontainerPort()
        val eelApi = getEelApi(devcontainerPort.host, server, mainContainer, mainEelApi)
        logger.info("Forwarding port from ${devcontainerPort.host ?: "default"}:${devcontainerPort.port} for ${eelApi.descriptor.name}")
        forwardPort(project, eelApi, devcontainerPort.port)
        model.ports = (model.ports + devcontainerPort).toMutableList()
      }
      // Reached only if every entry succeeded; after a UserError no model is stored, yet tunnels
      // opened for earlier entries keep running.
      project.putUserData(DevcontainerPortModel.projectKey, model)
    }
    catch (e: UserError) {
      showError(e, e.message)
    }
  }

  private fun forwardPort(project: Project, eelApi: EelApi, number: UShort) {
    val hostAddress = EelTunnelsApi.HostAddress.Builder(number).build()
    val coroutineScope = project.service<PortForwardingCoroutineService>().coroutineScope
    // The same number serves as both the local port and the port of the remote address.
    IjentTunnelsUtil.forwardLocalPort(coroutineScope, eelApi.tunnels, number.toInt(), hostAddress)
  }

  // Parses a "[host:]port" specification.
  private fun String.toDevcontainerPort(): DevcontainerPort {
    // Example: "db:5432" gives host "db" and port 5432, "3000" gives a null host; with limit 2,
    // "a:b:1" leaves "b:1" as the port string, which fails to parse, as does "70000", which
    // exceeds the UShort range.
    val parts = split(':', limit = 2)
    val (host, portStr) = if (parts.size == 1) Pair(null, parts[0])
    else Pair(parts[0], parts[1])
    val port = portStr.toUShortOrNull()
    if (port != null) {
      return DevcontainerPort(host, port)
    }
    else {
      throw UserError(DockerBundle.message("devcontainer.notification.invalid.port.number", portStr))
    }
  }

  private suspend fun getEelApi(host: @NlsSafe String?, server: RemoteServer<DockerCloudConfiguration>, devcontainer: Devcontainer, defaultApi: EelApi): EelApi {
    if (host == null) {
      return defaultApi
    }
    // The first container whose compose service name equals host wins; a failure to list
    // containers is rethrown as is, not as UserError.
    val service = devcontainer.agent.obtainContainers().getOrThrow().firstOrNull {
                    it.getComposeData()?.service == host
                  } ?: throw UserError(DockerBundle.message("devcontainer.notification.compose.service.not.found", host))
    val descriptor = service.getEelDescriptor(server)
    return descriptor.toEelApi()
  }

  private fun showError(e: Throwable, @Nls msg: String?) {
    // Tests get a logged error instead of a notification.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      logger.error(e)
    }
    else {
      dockerNotification(msg ?: "Unknown error", NotificationType.ERROR)
      logger.warn(e)
    }
  }
}
