// Part of the console host (a stand-in for the IDE platform): `new-run <source type id> <name> [server]` adds a deploy
// run configuration of a deployment source type (as Run | Edit Configurations | + does), on the named server or the
// first of a server type that can deploy it; `edit-run` then shows its editor. `before-run <name> <other>` adds to a
// configuration the before-launch task "Run Another Configuration" (Before launch | + does), which `run` does first.
package host

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunConfigurationBeforeRunProviderDelegate
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.remoteServer.ServerType
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.configuration.ServerConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType
import com.intellij.remoteServer.configuration.deployment.SingletonDeploymentSourceType
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import java.util.concurrent.CompletableFuture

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

  fun addBeforeRun(host: ConsoleHost, words: List<String>) {
    val manager = RunManager.getInstance(host.project)
    val (settings, other) = words.getOrNull(1)?.let(manager::findConfigurationByName) to words.getOrNull(2)?.let(manager::findConfigurationByName)
    if (settings == null || other == null) {
      host.out.println("Usage: before-run <configuration> <configuration to run before it>; type runs")
      return
    }
    settings.beforeRunConfigurations += other
    host.out.println("Before launch of '${settings.name}': Run '${other.name}'")
  }

  /** Runs the before-launch tasks of [settings] in order; false when one fails (its process ends with a non-zero code). */
  fun runBeforeLaunchTasks(host: ConsoleHost, settings: RunnerAndConfigurationSettings, executor: Executor): Boolean {
    for (other in settings.beforeRunConfigurations) {
      val exitCode = try {
        val runner = ProgramRunner.getRunner(executor.id, other.configuration) ?: throw ExecutionException("no runner")
        val environment = ExecutionEnvironment(executor, runner, other, host.project)
        val started = CompletableFuture<RunContentDescriptor>()
        environment.callback = ProgramRunner.Callback { started.complete(it) }
        RunConfigurationBeforeRunProviderDelegate.EP_NAME.extensionList.forEach { it.beforeRun(environment) }
        runner.execute(environment)
        // a run without a process of its own ends at once
        started.getNow(null)?.processHandler?.let { it.waitFor(); it.exitCode } ?: 0
      }
      catch (e: Exception) {
        host.out.println("Cannot run '${other.name}': ${e.message}"); 1
      }
      host.out.println("Before launch of '${settings.name}': Run '${other.name}' ended with exit code $exitCode")
      if (exitCode != 0) return false
    }
    return true
  }
}
