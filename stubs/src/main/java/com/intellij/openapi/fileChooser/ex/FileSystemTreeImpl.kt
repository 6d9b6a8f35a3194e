// Stand-in for the IDE platform's file system tree of a chooser: the tree and its selected file. On the console the
// dialog holding the tree asks for a path below the descriptor's root instead (host.ConsoleForm).
package com.intellij.openapi.fileChooser.ex

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.treeStructure.Tree

class FileSystemTreeImpl(project: Project?, val descriptor: FileChooserDescriptor, val tree: Tree, renderer: Any?, onInitialized: Runnable?, modelMapper: Any?) {
  var selectedFile: VirtualFile? = null

  init {
    tree.putClientProperty(FileSystemTreeImpl::class.java, this)
  }
}
