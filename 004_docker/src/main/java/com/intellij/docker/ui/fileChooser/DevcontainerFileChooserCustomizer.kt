/*
 * Filters file chooser entries and sets their icons for paths that belong to a Docker eel
 * environment. A path counts as Docker when its forward-slash string contains "docker" or
 * "devcontainer" in any case and its own descriptor is a DockerEelDescriptor. Such paths are shown
 * only under the project's Docker root and get a name-based icon. Every other path stays visible
 * and gets no icon.
 */
package com.intellij.docker.ui.fileChooser

import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.openapi.fileChooser.FileChooserCustomizer
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.provider.getEelDescriptor

import java.nio.file.Path

import javax.swing.Icon
import kotlin.io.path.invariantSeparatorsPathString

class DevcontainerFileChooserCustomizer : FileChooserCustomizer {
  override fun isPathVisible(project: Project?, path: Path): Boolean {
    if (path.isInDocker()) {
      // With no project, or a project whose descriptor is not Docker, every Docker path is hidden.
      val descriptor = project?.getEelDescriptor() as? DockerEelDescriptor ?: return false
      val rootPath = descriptor.rootPath
      return path.startsWith(rootPath)
    }
    return true
  }

  private fun Path.isInDocker(): Boolean {
    val stringRepresentation = invariantSeparatorsPathString
    // The cheap substring test runs first, so the descriptor lookup is skipped for most paths.
    return (stringRepresentation.contains("docker", ignoreCase = true) ||
            stringRepresentation.contains("devcontainer", ignoreCase = true)) &&
           this.getEelDescriptor() is DockerEelDescriptor
  }

  override fun fastGetIcon(
    project: Project?,
    filePath: Path,
  ): Icon? {
    if (filePath.isInDocker()) {
      return FileChooserCustomizer.getFileIconByName(filePath)
    }
    return null
  }
}
