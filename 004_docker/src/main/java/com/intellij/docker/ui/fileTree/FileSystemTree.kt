/*
 * Displays a remote file system as a Swing tree whose rows come from a StructureTreeModel wrapped
 * in an AsyncTreeModel. It offers a popup with delete, rename and download actions, drag and drop,
 * and opening a regular file in the editor on a left double-click. A selected row is read by
 * unwrapping its DefaultMutableTreeNode, then the RemoteFileSystemNodeDescriptor, then its
 * FileSystemNode. Callers refresh the whole tree or a single node through updateTree.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.vfs.FileTreePath
import com.intellij.docker.vfs.RemoteFileService
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.PopupHandler
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.Tree
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DropMode
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileSystemTree(
  internal val project: Project,
  private val structureTreeModel: StructureTreeModel<FileSystemStructure>,
  parentDisposable: Disposable
) : Tree() {

  /**
   * Resolves the virtual file first, then opens it on the EDT with any modality, so the open can
   * run while the modal progress from the double-click handler is still showing.
   */
  private suspend fun openSelectedFile(containerFilePath: FileTreePath) {
    val containerFileVirtualFile = service<RemoteFileService>().getVirtualFile(containerFilePath)
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      FileEditorManager.getInstance(project).openFile(containerFileVirtualFile, true /* focus editor */)
    }
  }

  /**
   * Null if nothing is selected or the selection is not a RemoteFileSystemNodeDescriptor.
   */
  val selectedNode
    get() = ((lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject as? RemoteFileSystemNodeDescriptor)?.element as? FileSystemNode

  init {
    isRootVisible = false
    // The async model is tied to parentDisposable, so it is disposed when that disposable is.
    model = AsyncTreeModel(structureTreeModel, parentDisposable)
    val actions = arrayOf<AnAction>(
      DeleteFileAction(this),
      RenameFileAction(this),
      DownloadFileAction(this)
    )
    // Each action receives this tree, and the group is shown from the "popup" place.
    PopupHandler.installPopupMenu(this, DefaultActionGroup(*actions), "popup")
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1) {
          // Is it a double click?
          val node = this@FileSystemTree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode ?: return
          // A row whose user object is not a descriptor holding a FileSystemNode is ignored.
          val fileSystemNode = (node.userObject as? RemoteFileSystemNodeDescriptor)?.element as? FileSystemNode ?: return
          // Only regular files are opened, and directories and symlinks fall through with no
          // action.
          if (fileSystemNode.isDirectory || fileSystemNode.isSymLink) return
          // Any exception thrown while resolving or opening the file is logged here rather than
          // escaping the mouse listener.
          try {
            // Open the file in the editor
            runWithModalProgressBlocking(project, DockerBundle.message("ShowFiles.progress.title.opening.file")) {
              this@FileSystemTree.openSelectedFile(fileSystemNode.fileTreePath)
            }
          }
          catch (e: Exception) {
            thisLogger().error(e)
          }
        }
      }
    })
    isDragEnabled = true
    dropMode = DropMode.ON_OR_INSERT
    // Drag and drop is allowed both onto rows and between them, with transfers handled by
    // DockerFileTreeTransferHandler.
    transferHandler = DockerFileTreeTransferHandler()
  }

  /**
   * Updates the structure of the tree.
   *
   * @param [rebuildFileNode] If non-null then a rebuild is requested of the
   * given node otherwise a full rebuild of the tree is requested.
   */
  fun updateTree(rebuildFileNode: AbstractTreeNode<*>? = null) {
    // A targeted invalidate is tried first, and only when no node is given or invalidate returns
    // null does the whole tree rebuild asynchronously. For example, updateTree() with no argument
    // always rebuilds everything.
    if (rebuildFileNode != null && structureTreeModel.invalidate(rebuildFileNode, true) != null) return
    structureTreeModel.invalidateAsync()
  }

}
