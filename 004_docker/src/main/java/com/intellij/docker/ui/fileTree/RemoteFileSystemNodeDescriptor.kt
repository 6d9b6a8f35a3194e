/*
 * Adapts a FileSystemNode into a tree node descriptor whose name comes from the node's value and
 * whose icon depends on the node's kind.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.icons.AllIcons
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx
import com.intellij.openapi.project.Project

internal class RemoteFileSystemNodeDescriptor(
  project: Project,
  internal val element: FileSystemNode,
  parentDescriptor: NodeDescriptor<*>?
) : NodeDescriptor<Any>(project, parentDescriptor) {

  init {
    // A null value is shown as "Unknown".
    myName = (element.value as String?) ?: "Unknown"
  }

  override fun update(): Boolean {
    when {
      element.isDirectory -> icon = AllIcons.Nodes.Folder
      element.isSymLink -> icon = AllIcons.Nodes.Symlink
      else -> {
        // A regular file takes the icon of the file type registered for its file name.
        icon = FileTypeManagerEx.getInstanceEx().getFileTypeByFileName(element.fileTreePath.path.fileName).icon
      }
    }
    // Always reports a change.
    return true
  }

  override fun getElement(): Any = element

}
