/*
 * Blocks until the container meets the given wait condition and returns its status code, running
 * the blocking wait on the IO dispatcher.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.WaitContainerResultCallback
import com.intellij.docker.agent.WaitContainerCondition
import com.intellij.docker.agent.fix.waitContainerCmdHack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class WaitContainerComputation(private val container: DockerAgentContainerImpl,
                               private val condition: WaitContainerCondition) : ApiTask.Computation<Int> {
  override suspend fun run(): Int {
    // runInterruptible lets coroutine cancellation interrupt the blocked thread, and use closes
    // the callback once a status arrives.
    return runInterruptible(Dispatchers.IO) {
      waitContainerCmdHack(container.client, container.containerId, condition)
        .exec(WaitContainerResultCallback()).use {
          it.awaitStatusCode()
        }
    }
  }
}
