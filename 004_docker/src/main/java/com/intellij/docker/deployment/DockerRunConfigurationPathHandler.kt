package com.intellij.docker.deployment

import com.intellij.docker.resolvePath
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Tells which file paths a Docker run configuration stores, and rewrites one when its file is renamed or moved. */
interface DockerRunConfigurationPathHandler {
  /** The absolute paths the configuration names. */
  fun getPaths(project: Project, runConfig: DockerRunConfig): List<String>

  fun replacePath(project: Project, runConfig: DockerRunConfig, oldPath: String, newPath: String)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DockerRunConfigurationPathHandler> = ExtensionPointName.create("com.intellij.docker.runConfigurationPathHandler")
  }
}

/** The source file (Dockerfile or compose file) and the build context folder of a configuration. */
class DockerSourcePathHandler : DockerRunConfigurationPathHandler {
  override fun getPaths(project: Project, runConfig: DockerRunConfig): List<String> =
    listOfNotNull(runConfig.deployment.sourceFilePath, runConfig.deployment.contextFolderPath)
      .mapNotNull { resolvePath(project, it)?.normalize()?.toString() }

  override fun replacePath(project: Project, runConfig: DockerRunConfig, oldPath: String, newPath: String) {
    val deployment = runConfig.deployment
    fun moved(path: String?): String? = path?.takeIf { resolvePath(project, it)?.normalize()?.toString() == oldPath }?.let { newPath }
    moved(deployment.sourceFilePath)?.let { deployment.sourceFilePath = it }
    moved(deployment.contextFolderPath)?.let { deployment.contextFolderPath = it }
  }
}
