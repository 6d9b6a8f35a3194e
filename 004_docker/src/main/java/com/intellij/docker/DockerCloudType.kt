/*
 * Registers the Docker connection type with the remote-servers framework under the id "docker". It
 * supplies that framework with the name, icon, help topic, default connection settings and
 * editors. createConnector turns a deployment task into work on the project's connection. It first
 * asks DockerServerRuntimesManager for the connected node, then runs the deploy in the plug-in's
 * application coroutine scope. The result comes back as a CompletableFuture, so the framework's
 * future chain waits for both steps.
 */
package com.intellij.docker

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.DockerConnectionConfigurable
import com.intellij.remoteServer.RemoteServerConfigurable
import com.intellij.remoteServer.ServerType
import com.intellij.docker.deploymentSource.DockerDeploymentConfigurator
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.deploy
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.ServerConnector
import javax.swing.Icon
import kotlinx.coroutines.future.asCompletableFuture

/** The Docker connection type of the remote-servers framework: its connections are [DockerCloudConfiguration]s. */
class DockerCloudType : ServerType<DockerCloudConfiguration>("docker") {
  override fun getPresentableName(): String = DockerBundle.message("DockerCloudType.presentable.name")

  override fun getIcon(): Icon = DockerIcons.Docker

  override fun createDefaultConfiguration(): DockerCloudConfiguration = DockerCloudConfiguration.createDefault()

  /**
   * The connection editor gets only the configuration; the other two arguments are passed as null.
   */
  override fun createServerConfigurable(configuration: DockerCloudConfiguration): RemoteServerConfigurable =
    DockerConnectionConfigurable(null, configuration, null)

  override fun getHelpTopic(): String = "reference.settings.docker"

  override fun createDeploymentConfigurator(project: Project): DockerDeploymentConfigurator = DockerDeploymentConfigurator(project)

  /** Deploys on the connection of [server] (connecting first): through its runtimes manager, as a deferred runtime. */
  override fun createConnector(server: RemoteServer<DockerCloudConfiguration>, project: Project): ServerConnector<DockerDeploymentConfiguration> =
    ServerConnector { task ->
      DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).thenCompose { runtime ->
        DockerMainCoroutineScopeHolder.getInstance().runAsync { runtime.deploy<DockerRuntimeBase>(task).await() }.asCompletableFuture()
      }
    }

  companion object {
    /**
     * Takes the first registered server type that is a DockerCloudType. first() throws
     * NoSuchElementException when none is registered.
     */
    @JvmStatic
    fun getInstance(): DockerCloudType = EP_NAME.extensionList.filterIsInstance<DockerCloudType>().first()
  }
}
