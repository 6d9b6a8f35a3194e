/*
 * Aligns a docker-java container creation command's exposed ports with its host port bindings;
 * both functions change the command in place and return it for chaining.
 */
@file:JvmName("ContainerExposedPortsKt")

package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.Ports

/**
 * Remove exposed ports from [CreateContainerCmd] for which there is no port bindings.
 */
fun CreateContainerCmd.withoutUnboundExposedPorts(): CreateContainerCmd {
  // No host config means no bindings, so the command is returned untouched.
  val hostConfig = hostConfig ?: return this

  val oldPorts = hostConfig.portBindings
  val newPorts = Ports()
  val bindings = oldPorts?.bindings ?: mapOf()

  // Keys whose binding array is null add nothing, so they drop out of the rebuilt bindings.
  bindings.forEach { (key, value) ->
    value?.forEach { nextBinding ->
      newPorts.bind(key, nextBinding)
    }
  }

  hostConfig.withPortBindings(newPorts)
  withHostConfig(hostConfig)

  return this
}

/**
 * Expose all ports from all port bindings in [CreateContainerCmd].
 */
fun CreateContainerCmd.withAllBoundPortsExposed(): CreateContainerCmd {
  val allExposed = exposedPorts ?: arrayOf()

  // Matched by port number only: exposed 8080/tcp covers a binding on 8080/udp.
  val exposedByPort = allExposed.associateBy { it.port }

  val bindings = hostConfig?.let { it.portBindings?.bindings } ?: mapOf()
  val notExposedWithBindings = bindings.keys.filterNot { exposedByPort.containsKey(it.port) }

  if (notExposedWithBindings.isNotEmpty()) {
    val fixedExposed = arrayListOf<ExposedPort>()
    fixedExposed.addAll(exposedByPort.values)
    fixedExposed.addAll(notExposedWithBindings)

    withExposedPorts(fixedExposed)
  }

  return this
}
