package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.core.DockerClientConfig

/**
 * The client config with an object mapper that reads binds with bracketed options, volumes given
 * as plain strings and capabilities with or without the CAP_ prefix.
 */
class DockerClientConfigWithFixedObjectMapper(private val delegate: DockerClientConfig) : DockerClientConfig by delegate {
  /**
   * Built once, on first use, so every call to getObjectMapper returns the same mapper with all
   * three changes registered.
   */
  private val mapper: ObjectMapper by lazy {
    createDockerClientObjectMapper {
      withFixedBinds()
      withFixedVolumeDeserialization()
      withFixedCapabilityDeserialization()
    }
  }

  override fun getObjectMapper(): ObjectMapper = mapper
}
