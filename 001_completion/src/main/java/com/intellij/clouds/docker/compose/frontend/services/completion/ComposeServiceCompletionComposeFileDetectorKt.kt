/*
 * Tells whether a virtual file is a Docker Compose file in two ways. A quick local guess uses the
 * file type name and the file name, and a suspending check asks a remote detector through the
 * project's id.
 */
@file:JvmName("ComposeServiceCompletionComposeFileDetectorKt")

package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.docker.composeFile.isComposeYamlFileName
import com.intellij.docker.composeFile.isYamlFile
import com.intellij.docker.splitApi.ComposeFileDetectorRpc
import com.intellij.ide.vfs.rpcId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.project.projectIdOrNull

private const val DOCKER_COMPOSE_FILE_TYPE_NAME = "Docker Compose Configuration"
private const val THIN_CLIENT_FILE_TYPE_NAME = "ThinClientFileType"

fun isProbablyDockerComposeFile(file: VirtualFile): Boolean {
  // On a thin client any YAML file is accepted
  if (file.fileType.name == THIN_CLIENT_FILE_TYPE_NAME && isYamlFile(file.name)) return true
  // Either the registered compose file type or a compose-style YAML file name is enough.
  return file.fileType.name == DOCKER_COMPOSE_FILE_TYPE_NAME || isComposeYamlFileName(file.name)
}

/**
 * Returns false without any remote call when the project is null or has no id.
 */
suspend fun isDockerComposeFile(project: Project?, file: VirtualFile): Boolean {
  val projectId = project?.let { projectIdOrNull(it) } ?: return false
  return ComposeFileDetectorRpc.getInstance().isDockerComposeFile(projectId, file.rpcId())
}
