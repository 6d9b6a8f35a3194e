/*
 * Declares suspending parsers that turn compose file paths, with optional env file paths, into one
 * nullable configuration, and any of them may throw IOException.
 */
package com.intellij.docker.agent.compose.parser

import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import java.io.IOException

interface DockerComposeConfigurationParser {
  /**
   * The pair holds compose file paths first and env file paths second, as the two lists of parse
   * do.
   */
  @Throws(IOException::class)
  suspend fun parseBean(dockerComposeFilePaths: List<String>): DockerComposeConfiguration?

  @Throws(IOException::class)
  suspend fun parseBean(dockerComposeAndEnvFilePaths: Pair<List<String>, List<String>>): DockerComposeConfiguration?

  @Throws(IOException::class)
  suspend fun parse(dockerComposeFilePaths: List<String>, envFilePaths: List<String>): DockerComposeConfiguration?
}
