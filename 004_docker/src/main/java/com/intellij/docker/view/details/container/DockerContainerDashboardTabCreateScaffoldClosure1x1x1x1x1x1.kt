/*
 * Wraps a DockerContainerDashboardTab as a function that passes a CreateContainerCmd configurator
 * to the tab's applyConfig.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import java.util.concurrent.CompletableFuture

internal class DockerContainerDashboardTabCreateScaffoldClosure1x1x1x1x1x1(val receiver: DockerContainerDashboardTab) : Function1<Function1<CreateContainerCmd, Unit>, CompletableFuture<Unit>> {
  override fun invoke(config: Function1<CreateContainerCmd, Unit>): CompletableFuture<Unit> {
    // The future comes straight from applyConfig, unchanged.
    return receiver.applyConfig(config)
  }
}
