/*
 * Waits, with no condition, for the container to exit and returns its status code as Any.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.WaitContainerResultCallback
import com.github.dockerjava.api.exception.NotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class WaitForExitComputation(private val container: DockerAgentContainerImpl) : ApiTask.Computation<Any> {
  override suspend fun run(): Any {
    return try {
      // Cancelling the coroutine interrupts the IO thread blocked in awaitStatusCode.
      runInterruptible(Dispatchers.IO) {
        // use closes the callback after the status code is read or the wait throws.
        container.client.waitContainerCmd(container.containerId).exec(WaitContainerResultCallback()).use {
          it.awaitStatusCode()
        }
      }
    }
    // a container that is not found yields -1
    catch (e: NotFoundException) {
      -1
    }
  }
}
