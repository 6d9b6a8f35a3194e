/*
 * Creates a default Docker connection when the Docker plugin is loaded at runtime in IntelliJ IDEA
 * Community. It marks that connection as connected, then opens a runtime connection in each open
 * project where the connection is visible and expands it.
 */
package com.intellij.docker

import com.intellij.docker.ui.utils.expand
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.PlatformUtils

class DockerDynamicPluginListener : DynamicPluginListener {
  override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
    // Events for any other plugin, or in any other edition, do nothing.
    if (PlatformUtils.isIdeaCommunity() && pluginDescriptor.pluginId == PluginId.getId("Docker")) {
      val serversManager = RemoteServersManager.getInstance()
      val properties = PropertiesComponent.getInstance()
      val cloudType = DockerCloudType.getInstance()

      val servers = serversManager.servers
      // Create a default connection only once, and only when no servers exist yet
      if (servers.isNullOrEmpty() && !properties.isValueSet("docker.connection.created")) {
        // The flag is set before the server is created, so an exception later in this block still
        // keeps it from running again.
        properties.setValue("docker.connection.created", true)
        val docker = serversManager.createServer(cloudType)
        serversManager.addServer(docker)
        (docker.configuration as DockerCloudConfiguration).connected = true
        ProjectManager.getInstance().openProjects.forEach { p ->
          if ((docker.configuration as DockerCloudConfiguration).isVisibleInProject(p)) {
            // Expansion waits for the connection future and is skipped if it completes
            // exceptionally.
            DockerServerRuntimesManager.getInstance(p).getOrCreateConnection(docker).thenAccept {
              it.expand()
            }
          }
        }
      }
    }
  }
}
