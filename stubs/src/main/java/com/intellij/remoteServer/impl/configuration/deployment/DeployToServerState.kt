// Stand-in for the IDE platform's state of a deploy run configuration: hands the deployment task to the server type's
// connector; its process prints the outcome and ends with 0 when deployed, 1 when the deployment failed.
package com.intellij.remoteServer.impl.configuration.deployment

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.ServerConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentSource
import com.intellij.remoteServer.runtime.ServerConnector
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import java.io.OutputStream

class DeployToServerState<S : ServerConfiguration, D : DeploymentConfiguration>(
  private val configuration: DeployToServerRunConfiguration<S, D>,
  private val server: RemoteServer<S>,
  private val environment: ExecutionEnvironment,
) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    @Suppress("UNCHECKED_CAST")
    val connector = configuration.serverType.createConnector(server, configuration.project) as? ServerConnector<D>
                    ?: throw ExecutionException("${configuration.serverType.presentableName} servers can't deploy")
    val runConfiguration = configuration
    val task = object : DeploymentTask<D> {
      override fun getSource(): DeploymentSource = runConfiguration.deploymentSource
      override fun getConfiguration(): D = runConfiguration.deploymentConfiguration
      override fun getProject(): Project = runConfiguration.project
      override fun getExecutionEnvironment(): ExecutionEnvironment = environment
    }
    val handler = object : ProcessHandler() {
      override fun startNotify() {
        super.startNotify()
        connector.deploy(task).whenComplete { _, error ->
          if (error == null) notifyTextAvailable("'${configuration.name}' deployed\n", ProcessOutputTypes.SYSTEM)
          else notifyTextAvailable("Failed to deploy '${configuration.name}': ${(error.cause ?: error).message}\n", ProcessOutputTypes.STDERR)
          notifyProcessTerminated(if (error == null) 0 else 1)
        }
      }

      override fun destroyProcessImpl() = notifyProcessTerminated(1)
      override val processInput: OutputStream? get() = null
    }
    return DefaultExecutionResult(null, handler)
  }
}
