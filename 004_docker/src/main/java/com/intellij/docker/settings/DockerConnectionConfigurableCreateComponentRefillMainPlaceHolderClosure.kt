/*
 * A suspending callback that switches to the Swing event dispatch thread and there updates which
 * of the configurable's connection components are available.
 */
package com.intellij.docker.settings

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DockerConnectionConfigurableCreateComponentRefillMainPlaceHolderClosure(private val configurable: DockerConnectionConfigurable)
  : suspend () -> Unit {
  override suspend fun invoke() {
    withContext(Dispatchers.EDT) {
      configurable.updateConnectionComponentsAvailability()
    }
  }

}
