package com.intellij.docker.utils

import com.intellij.docker.DockerRootType
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.notExists
import kotlin.io.path.writeBytes

/**
 * The file at [relativePath] under the Docker scratch folder, with its folders; [content] is written to a new file, and
 * over an existing one when [rewrite] is set.
 */
fun getOrCreateScratchFile(relativePath: String, content: ByteArray, rewrite: Boolean): VirtualFile {
  // relativePath is resolved under the scratch root of DockerRootType.
  val path = Path.of(ScratchFileService.getInstance().getRootPath(DockerRootType.getInstance()), relativePath)
  if (rewrite || path.notExists()) {
    // Creates any missing folders between the root and the file.
    path.parent.createDirectories()
    path.writeBytes(content)
  }
  // Refreshes so the VFS sees the bytes just written. It throws when the file still can't be
  // found.
  return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
}
