/*
 * Represents one remote file or directory as a lazily expanded tree node. Each node carries a
 * FileTreePath bundling the Eel API, environment title and remote path. getChildren lists the
 * directory remotely and builds child nodes that share the same API and title.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.docker.vfs.FileTreePath
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.fs.EelFileInfo
import com.intellij.platform.eel.fs.listDirectoryWithAttrs
import com.intellij.platform.eel.fs.EelPosixFileInfo
import com.intellij.platform.eel.path.EelPath

class FileSystemNode(
  project: Project,
  val fileTreePath: FileTreePath,
  val isDirectory: Boolean,
  val isSymLink: Boolean
) : AbstractTreeNode<String>(project, fileTreePath.path.fileName) {
  /**
   * Presentation is left empty here.
   */
  override fun update(presentation: PresentationData) {}

  override fun getChildren(): Collection<AbstractTreeNode<*>> {
    val eelApi = fileTreePath.eelApi
    val envTitle = fileTreePath.envTitle
    val path: EelPath = fileTreePath.path
    val children: MutableList<AbstractTreeNode<*>> = mutableListOf()

    // Blocks the calling thread until the remote listing finishes, while still honoring
    // cancellation.
    runBlockingCancellable {
      // doNotResolve keeps symlinks unfollowed, so a link reports its own Symlink type rather than
      // its target's type.
      eelApi.fs.listDirectoryWithAttrs(fileTreePath.path)
        .doNotResolve()
        .eelIt()
        .let { (it as? EelResult.Ok)?.value ?: emptyList() }
        // directories first, then by name
        .sortedWith(
          compareBy(
            { it.second.type !is EelFileInfo.Type.Directory },
            { it.first }
          )
        )
        .forEach {
          // it.first is the entry name, so each child path is the parent path resolved with that
          // name.
          val treePath = path.resolve(it.first)
          val node = FileSystemNode(
            project,
            FileTreePath(eelApi, envTitle, treePath),
            it.second.type is EelFileInfo.Type.Directory,
            it.second.type is EelPosixFileInfo.Type.Symlink
          )
          node.setParent(this@FileSystemNode)
          children.add(node)
        }
    }
    return children
  }

  override fun toString(): String = fileTreePath.path.toString()
}
