/*
 * Adapts DockerConnectionConfigurable's connection-component availability refresh into a
 * no-argument callback function.
 */
package com.intellij.docker.settings

internal class DockerConnectionConfigurableMyDockerExecutableEditorClosure(private val receiver: DockerConnectionConfigurable) : () -> Unit {
  override fun invoke() {
    receiver.updateConnectionComponentsAvailability()
  }
}
