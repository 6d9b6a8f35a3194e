/*
 * Handles drag-and-drop moves of files within a remote file system tree: a drag exports the tree's
 * selected node wrapped in a FileTransferable and offers only MOVE. On drop, importData accepts
 * only drops carrying FILE_SYSTEM_PATH_FLAVOR, finds the node under the drop point and builds the
 * destination as the target directory joined with the source file name. The move runs through the
 * application-level RemoteFileService under a modal progress, after which the tree is refreshed on
 * the EDT. Move failures are reported as error notifications instead of being thrown.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.codeWithMe.ClientId
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.FILE_SYSTEM_PATH_FLAVOR
import com.intellij.docker.ui.utils.FileTransferable
import com.intellij.docker.vfs.RemoteFileService
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.datatransfer.Transferable
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.TransferHandler
import javax.swing.tree.DefaultMutableTreeNode

internal class DockerFileTreeTransferHandler : TransferHandler() {
    /**
     * Looked up once when the handler is built; if the service is missing, construction fails with
     * an exception that names the class loader and client.
     */
    private val applicationService: RemoteFileService =
      ApplicationManager.getApplication().getService(RemoteFileService::class.java)
      ?: throw RuntimeException(
        "Cannot find service ${RemoteFileService::class.java.name} (classloader=${RemoteFileService::class.java.classLoader}, client=${ClientId.currentOrNull})")

    override fun canImport(support: TransferSupport): Boolean {
        // Only real drops qualify, so clipboard pastes are refused.
        return support.isDrop && support.isDataFlavorSupported(FILE_SYSTEM_PATH_FLAVOR)
    }

    protected override fun createTransferable(c: JComponent): Transferable? {
        // Assumes the component is a FileSystemTree; with no selection, null is returned and no
        // drag starts.
        val selectedNode = (c as FileSystemTree).selectedNode ?: return null
        return FileTransferable(selectedNode)
    }

    override fun getSourceActions(c: JComponent): Int {
        return MOVE
    }

    override fun importData(support: TransferSupport): Boolean {
        if (!canImport(support)) {
            return false
        }
        val transferable = support.transferable
        val sourceNode = transferable.getTransferData(FILE_SYSTEM_PATH_FLAVOR) as FileSystemNode
        val dl = support.dropLocation
        val targetNode: FileSystemNode

        if (dl is JTree.DropLocation) {
          val tp = dl.path
          // A drop outside any row, or on a node of another type, is rejected silently.
          val node = tp?.lastPathComponent as? DefaultMutableTreeNode ?: return false
          val userObject = node.userObject as? RemoteFileSystemNodeDescriptor
          // A row whose descriptor holds no FileSystemNode gets an error notification with an
          // empty detail.
          targetNode = userObject?.element as? FileSystemNode ?: run {
            Notification("Docker", DockerBundle.message("ShowFiles.notification.content.error.occurred.while.moving.file", ""), NotificationType.ERROR).notify(sourceNode.project)
            return false
          }
        }
        else {
          Notification("Docker", DockerBundle.message("ShowFiles.notification.content.drop.location.invalid"), NotificationType.ERROR).notify(sourceNode.project)
          return false
        }

        val component = support.component
        val tree = component as FileSystemTree
        // For example, a target of /app and a source of /tmp/a.txt give /app/a.txt.
        val destPath = targetNode.fileTreePath.path.resolve(sourceNode.fileTreePath.path.fileName)
        // Skips non-directory targets, a drop onto the node itself, and a drop into its current
        // parent, where the destination equals the current path.
        val shouldMove = targetNode.isDirectory &&
                         targetNode != sourceNode &&
                         destPath != sourceNode.fileTreePath.path

        if (shouldMove) {
            runWithModalProgressBlocking(tree.project, DockerBundle.message("ShowFiles.progress.title.moving.file")) {
              try {
                applicationService.moveFile(sourceNode.fileTreePath, destPath)
                // ModalityState.any lets the refresh run while the modal progress is still
                // showing.
                withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                  tree.updateTree()
                }
              }
              catch (e: Exception) {
                Notification("Docker", DockerBundle.message("ShowFiles.notification.content.error.occurred.while.moving.file", e.message), NotificationType.ERROR).notify(sourceNode.project)
              }
            }
            // Reports success once a move is attempted, even if the move then fails inside the
            // progress.
            return true
        }
        return false
    }
}
