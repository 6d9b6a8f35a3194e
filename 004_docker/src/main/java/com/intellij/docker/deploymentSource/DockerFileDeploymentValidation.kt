/*
 * Validates the Dockerfile path of a deployment configuration, throwing a localized configuration
 * error when it is blank, cannot be resolved or is not an existing regular file.
 */
package com.intellij.docker.deploymentSource

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.resolvePath
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.util.text.nullize
import java.nio.file.Files

fun checkDockerFile(project: Project, config: DockerDeploymentConfiguration) {
  // A blank path counts as missing.
  val dockerFile = config.sourceFilePath.nullize(true) ?: throw RuntimeConfigurationException(DockerBundle.message("DockerFileDeploymentSourceType.error.path.required"))

  val dockerFilePath = resolvePath(project, dockerFile)
  if (dockerFilePath == null || !Files.exists(dockerFilePath) || !Files.isRegularFile(dockerFilePath)) {
    // Shows the resolved absolute path when resolution succeeded, otherwise the raw configured
    // string.
    throw RuntimeConfigurationError(
      DockerBundle.message(
        "DockerFileDeploymentSourceType.error.dockerfile.does.not.exist",
        dockerFilePath?.toAbsolutePath()?.toString() ?: dockerFile
      )
    )
  }
}
