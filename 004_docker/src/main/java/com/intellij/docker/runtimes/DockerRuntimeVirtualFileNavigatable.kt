package com.intellij.docker.runtimes

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A runtime's source as a file, looked up on each use; navigation opens the file. */
class DockerRuntimeVirtualFileNavigatable(private val project: Project, private val file: () -> VirtualFile?) : DockerRuntimeNavigatable {
  override val virtualFile: VirtualFile?
    get() = file()

  /**
   * The file is looked up again on each navigation, so the current file is opened; with no file,
   * there is no navigation.
   */
  override val navigatable: DockerLazyNavigatable = DockerLazyNavigatable {
    virtualFile?.let { OpenFileDescriptor(project, it) }
  }
}
