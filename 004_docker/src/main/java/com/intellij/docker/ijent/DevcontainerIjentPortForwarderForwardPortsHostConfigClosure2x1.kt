/*
 * Adapts a Devcontainer into a suspend function value that takes a CoroutineScope and yields the
 * container's Config.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.readConfig
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the configuration of [devContainer] within a coroutine scope.
 */
internal class DevcontainerIjentPortForwarderForwardPortsHostConfigClosure2x1(
  private val devContainer: Devcontainer,
) : suspend (CoroutineScope) -> Devcontainer.Config {
  /**
   * Each call runs readConfig on the wrapped container again and returns its result.
   */
  override suspend fun invoke(scope: CoroutineScope): Devcontainer.Config = devContainer.readConfig()
}
