/*
 * Immutable bundle of the server, its configuration, agent and runtimes manager that a runtime
 * works against. The constructor is internal, so code outside the module builds one through
 * createFor, which takes the first three values from a server runtime.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerRuntimesManager
import com.intellij.docker.agent.DockerAgent
import com.intellij.remoteServer.configuration.RemoteServer

data class DockerRuntimeContext internal constructor(
  val server: RemoteServer<DockerCloudConfiguration>,
  val serverConfiguration: DockerCloudConfiguration,
  val agent: DockerAgent,
  val runtimesManager: DockerRuntimesManager,
) {

  companion object {
    @JvmStatic
    fun createFor(serverRuntime: DockerServerRuntime, runtimesManager: DockerRuntimesManager): DockerRuntimeContext {
      return DockerRuntimeContext(serverRuntime.server, serverRuntime.configuration, serverRuntime.agent, runtimesManager)
    }
  }
}
