/*
 * Creates a Docker server connection and lets the user configure it in a settings dialog. A unique
 * name is derived from the cloud type's presentable name, the server is created with it, and the
 * named connection configurable is edited. Only if the user accepts the dialog is a runtime
 * connection fetched or created, and its node is selected and expanded once that future completes.
 */
@file:JvmName("AddDockerConnectionActionKt")

package com.intellij.docker.action

import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.DockerNamedConnectionConfigurable
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.ui.utils.select
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.text.UniqueNameGenerator

private fun generateUniqueDockerServerName(): String {
  val type = DockerCloudType.getInstance()
  val existingNames = RemoteServersManager.getInstance().getServers(type).toSet()
  // A candidate is accepted only when no existing Docker server already uses it, so a second
  // connection gets a generated variant of the base name.
  return UniqueNameGenerator.generateUniqueName(type.getPresentableName()) { candidate -> existingNames.none { server -> server.name == candidate } }
}

internal fun doAddContainerToolConfiguration(e: AnActionEvent, containerManagementTool: ContainerManagementTool?) {
  // Without a project nothing is created and no dialog opens.
  val project = e.project ?: return
  val serverName = generateUniqueDockerServerName()
  val server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), serverName)
  val configurable = DockerNamedConnectionConfigurable(server, project, containerManagementTool, pendingRegistration = true)
  // editConfigurable returns true only when the dialog is accepted; its setup block titles the
  // configurable with the generated server name.
  if (ShowSettingsUtil.getInstance().editConfigurable(project, configurable) { configurable.displayName = serverName }) {
    val connection = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server)
    // Selecting and expanding wait for the connection future, so they run after it completes
    // rather than immediately.
    connection.thenAccept {
      it.select()
      it.expand()
    }
  }
}
