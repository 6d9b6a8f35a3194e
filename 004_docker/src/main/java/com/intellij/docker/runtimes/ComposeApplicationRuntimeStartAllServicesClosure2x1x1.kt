/*
 * Wraps a compose start call as a reusable suspend function object that holds its runtime and
 * command builder.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.compose.cli.DockerComposeStartCliBuilder

internal class ComposeApplicationRuntimeStartAllServicesClosure2x1x1(
  private val runtime: ComposeApplicationRuntime,
  private val startBuilder: DockerComposeStartCliBuilder,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Each call passes the same stored builder to the runtime.
    runtime.executeCli(startBuilder)
  }
}
