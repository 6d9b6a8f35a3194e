/*
 * A suspendable callable whose invoke returns immediately with no effect.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

/**
 * Empty build step.
 */
internal class DevcontainerBuildStrategyBuildContextClosure : suspend () -> Unit {
  override suspend fun invoke() {}
}
