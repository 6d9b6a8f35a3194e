/*
 * Suspend lambda that starts "docker system dial-stdio" through the supplied process factory and
 * returns the started Process.
 */
package com.intellij.docker.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DockerSocketToTcpForwarderStartDockerSocketForwarderJobProcessClosure1x1x1(
  private val processCreator: (command: List<String>) -> Process,
) : suspend (CoroutineScope) -> Process {
  override suspend fun invoke(scope: CoroutineScope): Process {
    // Starting a process can block, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      processCreator(listOf("docker", "system", "dial-stdio"))
    }
  }
}
