package com.intellij.docker.splitApi

import com.intellij.docker.composeFile.isComposeYamlFileName
import com.intellij.ide.vfs.VirtualFileId
import com.intellij.ide.vfs.virtualFile
import com.intellij.openapi.application.readAction
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull

/**
 * Back end of [ComposeFileDetectorRpc]: a compose file is a YAML file of an open project whose name mentions
 * "compose".
 */
class BackendComposeFileDetectorRpc : ComposeFileDetectorRpc {
  override suspend fun isDockerComposeFile(projectId: ProjectId, virtualFileId: VirtualFileId): Boolean {
    if (projectId.findProjectOrNull() == null) return false
    // Runs inside a read action, as the file's validity, kind and name are read from the VFS.
    return readAction {
      val file = virtualFileId.virtualFile()
      // A missing, invalid or directory entry answers false rather than failing.
      file != null && file.isValid && !file.isDirectory && isComposeYamlFileName(file.name)
    }
  }
}
