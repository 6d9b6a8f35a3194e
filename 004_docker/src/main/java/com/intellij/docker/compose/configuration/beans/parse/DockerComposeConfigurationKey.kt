/*
 * Groups the compose executable, configuration and env file paths; data-class equality compares
 * all three by value.
 */
package com.intellij.docker.compose.configuration.beans.parse

data class DockerComposeConfigurationKey(
  val exePath: String,
  val configurationFilePaths: List<String>,
  val envFilePaths: List<String>,
)
