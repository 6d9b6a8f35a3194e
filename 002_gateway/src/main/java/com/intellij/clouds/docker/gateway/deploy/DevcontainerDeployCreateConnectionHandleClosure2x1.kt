/*
 * Packages devcontainer teardown as a suspending function of a CoroutineScope, so a caller can
 * keep it and run it later.
 */
package com.intellij.clouds.docker.gateway.deploy

import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.performShutdownAction
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

// Terminates the connection lifetime, then runs the container's shutdown action.
internal class DevcontainerDeployCreateConnectionHandleClosure2x1(
  private val connectionLifetime: LifetimeDefinition,
  private val container: Devcontainer,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is not used; both steps run in the caller's coroutine, lifetime first.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    connectionLifetime.terminate(true)
    performShutdownAction(container)
  }
}
