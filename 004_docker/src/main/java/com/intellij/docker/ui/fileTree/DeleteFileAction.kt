/*
 * Tree action that deletes the selected remote file through RemoteFileService and keeps the IDE in
 * step with the change. It is enabled only when a non-directory node is selected. On click, work
 * runs in the service's coroutine scope: the remote delete comes first, then any matching virtual
 * file is closed in its editors and deleted on the EDT, and last the parent node is refreshed. Any
 * exception is shown as an error notification in the node's project.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.codeWithMe.ClientId
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.vfs.RemoteFileService
import com.intellij.icons.AllIcons
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteFileAction(val fileSystemTree: FileSystemTree) : DumbAwareAction({ DockerBundle.message("ShowFiles.action.delete.file.text") },
                                                                             AllIcons.Actions.DeleteTag) {
  // The service is looked up once for each action instance. If it is absent, construction fails
  // with a message naming the service class, its classloader and the current client.
  private val applicationService: RemoteFileService = ApplicationManager.getApplication().getService(RemoteFileService::class.java)
                                                      ?: throw RuntimeException("Cannot find service ${RemoteFileService::class.java.name} " +
                                                                                "(classloader=${RemoteFileService::class.java.classLoader}, " +
                                                                                "client=${ClientId.currentOrNull})")

  override fun update(e: AnActionEvent) {
    val node = fileSystemTree.selectedNode
    // Only files can be deleted; directories and no selection leave the action disabled.
    e.presentation.isEnabled = node != null && !node.isDirectory
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The selected node is read before the launch, so changing the selection later does not change
    // which file is deleted.
    val node = fileSystemTree.selectedNode ?: return
    applicationService.coroutineScope.launch {
      try {
        applicationService.deleteFile(node.fileTreePath)
        val vf = applicationService.getCorrespondingVF(node.fileTreePath)
        // A null result means there is no matching virtual file, so only the tree refresh follows.
        if (vf != null) {
          // ModalityState.any lets this EDT block run even while a modal dialog is open.
          withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            FileEditorManager.getInstance(node.project).closeFile(vf)

            // VirtualFile.delete needs a write action, which is started inside a write-intent read
            // action.
            WriteIntentReadAction.run {
              ApplicationManager.getApplication().runWriteAction {
                vf.delete(null)
              }
            }
          }
        }

        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          fileSystemTree.updateTree(node.parent)
        }
      }
      catch (e: Exception) {
        // If the exception has no message, a generic one with the file path is shown. A failure
        // that happens before the refresh means the tree is not updated.
        Notification("Docker",
                     e.message ?: "An error occurred while deleting the file ${node.fileTreePath.path}",
                     NotificationType.ERROR).notify(node.project)
      }
    }
  }
}
