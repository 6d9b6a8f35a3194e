/*
 * Sets up, for one test, a console host on a fresh temporary project directory and a Docker remote
 * server that points at the test engine's API URL. It also builds the run configurations and
 * deployment tasks that the tests hand to the runtimes manager and the before-run runner. The host
 * prints into an in-memory buffer, which tests read back as text. connect gets or creates the
 * connection to the server. close unregisters the server and disposes the host unless its project
 * is already disposed.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator
import com.intellij.remoteServer.configuration.deployment.DeploymentSource
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.future.await

/** The console host on a temporary project with a connection to the test engine, as the deployment tests use it. */
class DeployTestHost : AutoCloseable {
  val dir: Path = Files.createTempDirectory("deploy")
  /**
   * Everything the host prints collects here; tests remember its size before a command and read
   * only what follows.
   */
  val output = ByteArrayOutputStream()
  val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(output, true), unitTestMode = true)
  val project: Project get() = host.project
  val server: RemoteServer<DockerCloudConfiguration> =
    RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), "engine-${System.nanoTime()}").also {
      it.configuration.customConfiguratorId = null
      // The server talks to the test engine's Docker host, with its custom configurator id
      // cleared.
      it.configuration.apiUrl = TestEngine.dockerHost
      RemoteServersManager.getInstance().addServer(it)
    }

  suspend fun connect(): DockerServerRuntime = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).await()

  /** A Docker deploy run configuration of [source] on the test connection (the configurator gives only its settings). */
  fun runConfiguration(source: DeploymentSource, deployment: DockerDeploymentConfiguration): DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> =
    DeployToServerRunConfiguration(project, "config", DockerCloudType.getInstance(), object : DeploymentConfigurator<DockerDeploymentConfiguration, DockerCloudConfiguration>() {
      override fun getAvailableDeploymentSources(): List<DeploymentSource> = emptyList()
      // Whatever the source, the default configuration is the deployment object passed in.
      override fun createDefaultConfiguration(source: DeploymentSource) = deployment
      // Asking for a settings editor throws.
      override fun createEditor(source: DeploymentSource, server: RemoteServer<DockerCloudConfiguration>?): SettingsEditor<DockerDeploymentConfiguration> = error("no editor")
    }, source).also { it.serverName = server.name }

  /**
   * A deployment task with no execution environment, carrying only the source, the configuration
   * and the project, as deploy on the runtimes manager takes it.
   */
  fun task(source: DeploymentSource, deployment: DockerDeploymentConfiguration): DeploymentTask<DockerDeploymentConfiguration> =
    object : DeploymentTask<DockerDeploymentConfiguration> {
      override fun getSource() = source
      override fun getConfiguration() = deployment
      override fun getProject() = this@DeployTestHost.project
      override fun getExecutionEnvironment() = null
    }

  override fun close() {
    RemoteServersManager.getInstance().removeServer(server)
    // The check avoids disposing the host a second time once its project is gone.
    if (!project.isDisposed) host.dispose()
  }
}
