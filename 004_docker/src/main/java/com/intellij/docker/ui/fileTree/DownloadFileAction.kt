/*
 * Lets the user download the selected remote file from a file tree into a local scratch directory.
 * The action is enabled only when a file is selected. actionPerformed launches a coroutine on
 * RemoteFileService's scope, which builds a local path mirroring the remote path under the
 * environment's scratch folder. It then streams the remote content into that file and refreshes
 * the virtual file system on the EDT. Any failure along the way ends in an error notification on
 * the node's project.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.docker.DockerRootType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.writeToLocalFile
import com.intellij.docker.vfs.readFileFromRemoteEnvironment
import com.intellij.docker.vfs.RemoteFileService
import com.intellij.icons.AllIcons
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.notExists

class DownloadFileAction(
  private val fileSystemTree: FileSystemTree
) : DumbAwareAction({ DockerBundle.message("ShowFiles.action.download.file.text") }, AllIcons.Actions.Download) {
  private val applicationService = service<RemoteFileService>()

  override fun update(e: AnActionEvent) {
    val node = fileSystemTree.selectedNode
    // Only files can be downloaded; a selected directory or no selection disables the action.
    e.presentation.isEnabled = node != null && !node.isDirectory
  }

  // update only reads the tree selection, so it runs on a background thread.
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val node = fileSystemTree.selectedNode ?: return
    // The work runs on the service's coroutine scope, so the remote read and disk writes happen
    // outside the action callback.
    applicationService.coroutineScope.launch {
      try {
        val targetFile = getTargetFile(node)
        if (!targetFile.exists()) return@launch

        val fileTreePath = node.fileTreePath
        val fileContentChannel = readFileFromRemoteEnvironment(fileTreePath)
        fileContentChannel.writeToLocalFile(targetFile)

        // ModalityState.any() lets the refresh run even while a modal dialog is open, so the new
        // file appears in the VFS without waiting.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          VirtualFileManager.getInstance().refreshWithoutFileWatcher(true)
        }
      }
      catch (e: Exception) {
        // Catching Exception here also covers failures from creating local directories and the
        // target file, not only the remote read.
        Notification(
          "Docker",
          DockerBundle.message("ShowFiles.notification.content.error.occurred.while.downloading.file", node.fileTreePath.path),
          NotificationType.ERROR
        ).notify(node.project)
      }
    }
  }

  // Layout is scratchRoot/envTitle/remoteParent/fileName; for environment web and remote file
  // /etc/nginx/nginx.conf this gives scratchRoot/web/etc/nginx/nginx.conf.
  private fun getTargetFile(node: FileSystemNode): Path {
    val scratchRootPath = ScratchFileService.getInstance().getRootPath(DockerRootType.getInstance())
    val containerDirectory = Paths.get(scratchRootPath, node.fileTreePath.envTitle)
    if (containerDirectory.notExists()) {
      containerDirectory.createDirectories()
    }

    val targetDirectory = containerDirectory.resolveTargetDirectory(node)
    val targetFilePath = targetDirectory.resolve(node.fileTreePath.path.fileName)
    // createFile throws if the file already exists, so downloading the same file twice lands in
    // the catch block and reports an error instead of overwriting.
    return targetFilePath.createFile()
  }

  private fun Path.resolveTargetDirectory(node: FileSystemNode): Path {
    val parentPath = node.fileTreePath.path.parent ?: throw Exception("Parent path cannot be null")
    // Dropping the leading slash makes the remote parent relative, so resolve nests it under the
    // container directory; /etc/nginx becomes etc/nginx.
    val path = parentPath.toString().substring(1)
    val targetDirectory = resolve(path)
    if (targetDirectory.notExists()) {
      targetDirectory.createDirectories()
    }
    return targetDirectory
  }
}
