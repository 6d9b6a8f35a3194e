/*
 * Parses compose files with the shared Jackson mapper of DockerComposeDeserializer. A full
 * document binds straight to DockerComposeConfiguration, while the version is taken from a
 * JsonNode tree that is passed, with its parser, to getDockerComposeConfigurationVersion.
 */
package com.intellij.docker.agent.compose.parser

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.beans.DockerComposeDeserializer
import com.intellij.docker.agent.compose.beans.DockerComposeVersion
import java.io.IOException
import java.io.Reader

class PureDockerComposeConfigurationParser : DockerComposeConfigurationStreamParser {
  @Throws(IOException::class)
  override fun parseBean(reader: Reader): DockerComposeConfiguration {
    // Jackson reports mapping failures as JsonProcessingException, which is an IOException.
    return DockerComposeDeserializer.mapper.readValue(reader, DockerComposeConfiguration::class.java)
  }

  @Throws(IOException::class)
  override fun parseVersion(reader: Reader): DockerComposeVersion {
    return DockerComposeDeserializer.mapper.factory.createParser(reader).use { jp ->
      val root = jp.codec.readTree<JsonNode>(jp)
      DockerComposeDeserializer.getDockerComposeConfigurationVersion(root, jp)
    }
  }
}
