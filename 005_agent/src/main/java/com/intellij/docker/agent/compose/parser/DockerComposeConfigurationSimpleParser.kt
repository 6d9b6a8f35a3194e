package com.intellij.docker.agent.compose.parser

import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.beans.DockerComposeDeserializer
import com.intellij.docker.agent.compose.beans.DockerComposeVersion
import java.io.IOException

/** Parses one compose file by path. */
interface DockerComposeConfigurationSimpleParser {
  /**
   * Declared for Java callers, who must handle an IOException when the file at the path cannot be
   * read.
   */
  @Throws(IOException::class)
  fun parseBean(path: String): DockerComposeConfiguration

  /**
   * Reads only the compose format version of the file at the path, not the whole configuration.
   */
  @Throws(IOException::class)
  fun parseVersion(path: String): DockerComposeVersion
}

/** Compose YAML text (as `docker compose config` prints it) as a bean. */
internal fun String.toBean(): DockerComposeConfiguration =
  DockerComposeDeserializer.mapper.readValue(this, DockerComposeConfiguration::class.java)
