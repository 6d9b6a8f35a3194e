/*
 * Writes a list of port bindings into a container create command's host config, filling in a
 * default host IP first.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.util.notNullizeHostConfig
import com.intellij.docker.agent.util.toClientBinding

internal class PortsConfigModifier : ConfigModifier<DockerPortBinding> {
  override fun modifyConfig(data: List<DockerPortBinding>, config: CreateContainerCmd) {
    for (portBinding in data) {
      // Only DockerPortBindingImpl instances get the default written; bindings of other types with
      // a blank IP pass through unchanged.
      if (portBinding.hostIp.isNullOrBlank()) {
        // a missing host IP is stored on the binding itself as the default "0.0.0.0"
        (portBinding as? DockerPortBindingImpl)?.hostIp = "0.0.0.0"
      }
    }

    // toSet drops bindings that compare equal, so a binding listed twice is sent once; it runs
    // after the default IP is filled, so equality sees the filled-in value.
    val portBindings = data.toSet().toTypedArray()
    config.notNullizeHostConfig().withPortBindings(*portBindings.map { it.toClientBinding() }.toTypedArray())
  }
}
