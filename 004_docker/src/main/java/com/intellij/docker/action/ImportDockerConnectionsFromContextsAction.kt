/*
 * Imports the contexts reported by the local Docker CLI as Docker server connections. Each context
 * whose endpoint matches the apiUrl of no server already visible in the project becomes a new
 * server. That server is named from the context, made unique against the existing names, and given
 * the context endpoint and the TCP connection configurator before RemoteServersManager registers
 * it.
 */
package com.intellij.docker.action

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.cli.DockerCliExecutor
import com.intellij.docker.utils.getDockerServersVisibleInProject
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.text.UniqueNameGenerator

class ImportDockerConnectionsFromContextsAction : DockerRuntimeAsyncAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val executor = DockerCliExecutor.createLocal()
    val contexts = executor.contextsLs()
    val manager = RemoteServersManager.getInstance()
    val existingServers = getDockerServersVisibleInProject(project)
    for (context in contexts) {
      // Matching compares the exact apiUrl string, and the cast expects every visible server to
      // carry a DockerCloudConfiguration.
      if (existingServers.none { (it.configuration as DockerCloudConfiguration).apiUrl == context.dockerEndpoint }) {
        val name = UniqueNameGenerator.generateUniqueName(context.name, "docker-", "", existingServers.map { it.name })
        // The configuration is filled in after createServer and before addServer, so the server is
        // registered already pointing at the context endpoint.
        val server = manager.createServer(DockerCloudType.getInstance(), name)
        (server.configuration as DockerCloudConfiguration).apiUrl = context.dockerEndpoint
        (server.configuration as DockerCloudConfiguration).customConfiguratorId = "DockerTcpConnectionConfigurator"
        manager.addServer(server)
      }
    }
  }
}
