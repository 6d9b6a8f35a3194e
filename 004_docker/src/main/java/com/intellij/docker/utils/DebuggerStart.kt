package com.intellij.docker.utils

import com.github.dockerjava.api.model.ExposedPort
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebugConnectionData
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebuggerLauncher

/**
 * Attaches the host's Java debugger to a deployed container when the run configuration runs in debug mode and
 * names a debug port, the container publishes that port on the engine's host, and the host has a debugger.
 */
suspend fun startDebuggerIfPossible(task: DeploymentTask<DockerDeploymentConfiguration>, runtime: DockerRuntimeBase) {
  // Each missing condition ends the call quietly, without attaching a debugger.
  if (!task.isDebugMode) return
  val debugPort = task.configuration.debugPort ?: return
  val container = runtime as? DockerApplicationRuntime ?: return
  val launcher = JavaDebuggerLauncher.getInstance() ?: return
  // Inspects the container now, so the result holds the ports as currently published.
  val binding = container.agentContainer.callDockerJavaInspection()
    .networkSettings?.ports?.bindings?.get(ExposedPort.tcp(debugPort))?.firstOrNull() ?: return
  // A port spec that isn't one number (empty or a range) gives no debugger.
  val hostPort = binding.hostPortSpec?.toIntOrNull() ?: return
  val host = binding.hostIp?.takeIf { it.isNotBlank() && it != "0.0.0.0" } ?: "localhost"
  launcher.startDebugSession(JavaDebugConnectionData(host, hostPort), task.executionEnvironment, runtime.context.server)
}
