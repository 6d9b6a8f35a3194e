/*
 * Wraps a call to the configurable's updateConnectionComponentsAvailability as a suspending
 * function that ignores the coroutine scope it receives.
 */
package com.intellij.docker.settings

import kotlinx.coroutines.CoroutineScope

class DockerConnectionConfigurableCreateComponentClosure1x1(private val configurable: DockerConnectionConfigurable)
  : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    configurable.updateConnectionComponentsAvailability()
  }

}
