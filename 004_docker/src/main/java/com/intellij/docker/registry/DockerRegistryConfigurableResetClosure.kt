/*
 * Suspending callback that copies the configurable's registry into the captured configurator's
 * data when invoked; the passed scope is not used.
 */
package com.intellij.docker.registry

import com.intellij.docker.view.registry.DockerRegistryProvider
import kotlinx.coroutines.CoroutineScope

internal class DockerRegistryConfigurableResetClosure(
  private val capturedConfigurator: DockerRegistryProvider.Configurator,
  private val configurable: DockerRegistryConfigurable,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    capturedConfigurator.applyRegistryToData(configurable.registry)
  }
}
