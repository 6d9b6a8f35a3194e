package com.intellij.docker

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Whether the deployment is made from this file (its Dockerfile or compose file; a relative path is taken from the project folder). */
fun isForSameFile(project: Project, deployment: DockerDeploymentConfiguration, file: VirtualFile): Boolean {
  // A missing or blank source path never matches.
  val sourcePath = deployment.sourceFilePath?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: return false
  // A relative path with no project folder never matches.
  val resolved = if (sourcePath.isAbsolute) sourcePath else project.basePath?.let { Path.of(it).resolve(sourcePath) } ?: return false
  // Normalised on both sides, so "./compose/../Dockerfile" and "Dockerfile" under the same folder
  // are equal.
  return resolved.normalize() == file.toNioPath().normalize()
}
