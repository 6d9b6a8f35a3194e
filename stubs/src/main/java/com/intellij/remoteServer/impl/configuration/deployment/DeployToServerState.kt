// Stand-in for the IDE platform's state of a deploy run configuration: hands the deployment task to the server type's
// connector and prints the outcome; it has no process of its own (execute gives no result).
package com.intellij.remoteServer.impl.configuration.deployment

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.ServerConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration
import com.intellij.remoteServer.configuration.deployment.DeploymentSource
import com.intellij.remoteServer.runtime.ServerConnector
import com.intellij.remoteServer.runtime.deployment.DeploymentTask

class DeployToServerState<S : ServerConfiguration, D : DeploymentConfiguration>(
  private val configuration: DeployToServerRunConfiguration<S, D>,
  private val server: RemoteServer<S>,
  private val environment: ExecutionEnvironment,
) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? {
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
    // The deployment shows in the Services view, not in a run tab: the run has no process of its own.
    connector.deploy(task).whenComplete { _, error ->
      if (error == null) println("'${configuration.name}' deployed")
      else println("Failed to deploy '${configuration.name}': ${(error.cause ?: error).message}")
    }
    return null
  }
}
