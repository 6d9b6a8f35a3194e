// Part of the console host (a stand-in for the IDE platform): `new-run <source type id> <name> [server]` adds a deploy
// run configuration of a deployment source type (as Run | Edit Configurations | + does), on the named server or the
// first of a server type that can deploy it; `edit-run` then shows its editor.
package host

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.remoteServer.ServerType
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.configuration.ServerConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType
import com.intellij.remoteServer.configuration.deployment.SingletonDeploymentSourceType
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration

object RunConfigurationCommands {
  fun newRun(host: ConsoleHost, words: List<String>) {
    val (typeId, name) = words.getOrNull(1) to words.getOrNull(2)
    val sourceType = DeploymentSourceType.EP_NAME.extensionList.firstOrNull { it.id == typeId } as? SingletonDeploymentSourceType
    if (sourceType == null || name == null) {
      host.out.println("Usage: new-run <${DeploymentSourceType.EP_NAME.extensionList.joinToString("|") { it.id }}> <name> [server]")
      return
    }
    for (serverType in ServerType.EP_NAME.extensionList) {
      @Suppress("UNCHECKED_CAST")
      serverType as ServerType<ServerConfiguration>
      @Suppress("UNCHECKED_CAST")
      val configurator = serverType.createDeploymentConfigurator(host.project) as? DeploymentConfigurator<DeploymentConfiguration, ServerConfiguration> ?: continue
      val servers = RemoteServersManager.getInstance().getServers(serverType)
      val server = words.getOrNull(3)?.let { wanted -> servers.firstOrNull { it.name == wanted } } ?: servers.firstOrNull()
      val configuration = DeployToServerRunConfiguration(host.project, name, serverType, configurator, sourceType.singletonSource)
      configuration.serverName = server?.name
      RunManager.getInstance(host.project).addConfiguration(RunnerAndConfigurationSettings(configuration))
      host.out.println("Added '$name' (${sourceType.presentableName}) on ${server?.name ?: "no server"}")
      return
    }
    host.out.println("No server type deploys ${sourceType.presentableName}")
  }
}
