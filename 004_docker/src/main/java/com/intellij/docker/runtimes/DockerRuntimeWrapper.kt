/*
 * Deprecated deployment runtime that only holds a presentation object; undeploying through it
 * always throws UnsupportedOperationException.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime

@Deprecated("")
class DockerRuntimeWrapper(val actual: DockerRuntimePresentationInterface) : DeploymentRuntime() {

  override fun undeploy(callback: UndeploymentTaskCallback) {
    throw UnsupportedOperationException()
  }
}
