/*
 * Prepares a dev container for a Gateway connection as a suspend callback that takes a progress
 * indicator. It refines gateway.deployData in stages: host info from a command executor, then a
 * deployed worker, then a fully specified target when the connection parameters describe one. Each
 * stage overwrites the previous value, so the last value shows how far deployment got.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.executor.DevcontainerCommandExecutor
import com.intellij.clouds.docker.gateway.executor.wrap
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.getConnectionParams
import com.intellij.docker.agent.devcontainers.getWorkspacePath
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo

internal class DevcontainerOpenStrategyGatewayInitializeFromClosure2(private val devcontainer: Devcontainer,
                                                                     private val gateway: DevcontainerOpenStrategy.Gateway,
                                                                     private val context: DevcontainerDeployContext)
  : suspend (ProgressIndicator) -> Unit {
  override suspend fun invoke(progressIndicator: ProgressIndicator) {
    // A missing parameter map becomes an empty one, so the lookup below and fromGtwLinkParameters
    // always receive a map.
    val connectionParams = devcontainer.getConnectionParams().orEmpty()
    // An explicit project path from the connection parameters wins over the workspace folder
    val explicitProjectPath = connectionParams["projectPath"]
    val workspacePath = explicitProjectPath ?: devcontainer.getWorkspacePath()
    val executor = DevcontainerCommandExecutor(devcontainer, gateway.server)
    val hostInfo = HostDeployInputs.WithHostInfo(executor.wrap())
    // deployData holds the host-only stage before the worker is deployed, and keeps it if no
    // worker comes back.
    gateway.deployData = hostInfo
    val deployedWorker = DeployFlowUtil.checkHostAndDeployWorker(progressIndicator, context, DeployFlowUtil.ChecksConfig.NO_CHECKS)
    // With no worker, remoteProjectPath is left untouched and deployData stays at the host-info
    // stage.
    if (deployedWorker != null) {
      val highLevelWorker = DockerHighLevelHostAccessor(executor, deployedWorker)
      gateway.deployData = HostDeployInputs.WithDeployedWorker(highLevelWorker, hostInfo)

      gateway.remoteProjectPath = workspacePath
      val deployTargetInfo = DeployTargetInfo.fromGtwLinkParameters(connectionParams, true)
      // When fromGtwLinkParameters returns null, deployData stays at the deployed-worker stage
      // even though remoteProjectPath is already set.
      if (deployTargetInfo != null) {
        gateway.deployData = (HostDeployInputs.FullySpecified(workspacePath, deployTargetInfo,
                                                              HostDeployInputs.WithDeployedWorker(highLevelWorker, hostInfo)))
      }
    }
  }
}
