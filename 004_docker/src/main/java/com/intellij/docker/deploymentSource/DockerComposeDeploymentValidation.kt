/*
 * Validates a Docker Compose deployment configuration: the env files, the up timeout, the compose
 * project name and the compose file. Each public check reads one field of the configuration and
 * throws RuntimeConfigurationException with a localized message on bad input, or returns normally.
 * The checks share no state and can be called in any order. checkEnvFiles delegates each path to
 * checkEnvFile, which turns a problem into a message instead of throwing.
 */
package com.intellij.docker.deploymentSource

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.getSourceFile
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.text.nullize
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Returns null when the receiver or its message is null, so only exceptions with a message give a
 * ValidationInfo.
 */
fun Throwable?.toValidationInfo(): ValidationInfo? {
  if (this != null && message != null) {
    return ValidationInfo(message!!.asNlsSafe())
  }
  return null
}

/**
 * Check if .env files exist
 *
 * @throws RuntimeConfigurationException with the joined messages of all problematic paths
 */
fun checkEnvFiles(project: Project, config: DockerDeploymentConfiguration) {
  // Blank paths are dropped first. All failures are collected so one exception reports every bad
  // path, joined with ". ".
  config.envFilePaths.mapNotNull { it.nullize(true) }
    .mapNotNull { checkEnvFile(project, config, it) }
    .takeIf { it.isNotEmpty() }
    ?.let { messages ->
      throw RuntimeConfigurationException(messages.joinToString(". ").asNlsSafe())
    }
}

/**
 * Returns an error message, or null when the file is fine. A relative path is also skipped with
 * null when the compose file or its parent directory cannot be found.
 */
private fun checkEnvFile(project: Project, config: DockerDeploymentConfiguration, path: String): String? {
  val pathToEnvFile = Paths.get(FileUtil.toSystemIndependentName(path))

  // relative or absolute path
  val absolutePathToEnvFile = if (!pathToEnvFile.isAbsolute) {
    // relative path is resolved against the directory of the compose file
    val yamlFile = getSourceFile(project, config) ?: return null
    val projectDirectory = yamlFile.parent ?: return null
    // For example, a compose file at /a/b/docker-compose.yml and the path env/.env give
    // /a/b/env/.env.
    Paths.get(projectDirectory, pathToEnvFile.toString())
  } else {
    pathToEnvFile
  }

  // A missing path and a directory get different messages. Both report the absolute path.
  return if (!Files.exists(absolutePathToEnvFile)) {
    DockerBundle.message("DockerComposeDeploymentEditor.env.file.does.not.exist", absolutePathToEnvFile.toAbsolutePath().toString())
  } else if (Files.isDirectory(absolutePathToEnvFile)) {
    DockerBundle.message("DockerComposeDeploymentEditor.env.file.not.valid", absolutePathToEnvFile.toAbsolutePath().toString())
  } else {
    null
  }
}

fun checkTimeout(config: DockerDeploymentConfiguration) {
  val timeout = config.upTimeout
  if (timeout.isBlank()) {
    // empty is OK
    return
  }

  // A fraction like 1.5, or a value too large for Int, also fails here as not an integer.
  if (timeout.toIntOrNull() == null) {
    throw RuntimeConfigurationException(DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.dialog.message.not.valid.integer", timeout))
  }
  // Accepts 0 through 1000 inclusive: 1000 passes and 1001 fails.
  if (timeout.toInt() < 0)  {
    throw RuntimeConfigurationException(DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.dialog.message.timeout.cannot.be.less"))
  }
  if (timeout.toInt() > 1000) {
    throw RuntimeConfigurationException(DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.dialog.message.timeout.cannot.be.greater"))
  }
}

fun checkProjectName(config: DockerDeploymentConfiguration) {
  val projectName = config.composeProjectName
  if (projectName.isBlank()) {
    return
  }

  // The whole name must match: one or more letters, digits, underscores or hyphens. So my-app_1
  // passes and my app fails.
  if (!"([a-zA-Z_\\-0-9])+".toRegex().matches(projectName)) {
    throw RuntimeConfigurationException(DockerBundle.message("DockerComposeDeploymentEditor.dialog.message.not.valid.project.name", projectName))
  }
}

fun checkComposeFile(project: Project, config: DockerDeploymentConfiguration) {
  val composeFile = getSourceFile(project, config) ?: throw RuntimeConfigurationException(DockerBundle.message("DockerComposeDeploymentSourceType.error.path.required"))

  // A path that exists but is a directory is reported as a missing file.
  if (!composeFile.exists() || !composeFile.isFile) {
    throw RuntimeConfigurationException(
      DockerBundle.message(
        "DockerComposeDeploymentSourceType.error.file.does.not.exist",
        composeFile
      )
    )
  }
}
