/*
 * Lets the user rename the selected file in a remote file tree. The update method enables the
 * action only for a selected non-directory node. On use, a modal dialog asks for the new name,
 * which is resolved against the file's parent path and passed to the remote file service's
 * moveFile on that service's coroutine scope. Success refreshes the parent node on the EDT, while
 * a failed move or an unresolvable path raises an error notification in the "Docker" group.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.vfs.RemoteFileService
import com.intellij.icons.AllIcons
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RenameFileAction(private val fileSystemTree: FileSystemTree) :
  DumbAwareAction(
    /* text = */ { DockerBundle.message("ShowFiles.action.rename.file.text") },
    /* icon = */ AllIcons.Actions.Edit
  ) {
  private val applicationService = service<RemoteFileService>()

  override fun update(e: AnActionEvent) {
    val fileTreeNode = fileSystemTree.selectedNode
    // Only files can be renamed; directories and no selection leave the action disabled.
    e.presentation.isEnabled = fileTreeNode != null && !fileTreeNode.isDirectory
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // The platform calls update on a background thread rather than the EDT.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val fileTreeNode = fileSystemTree.selectedNode ?: return
    val fileName = fileTreeNode.fileTreePath.path.fileName
    val dialog = RenameFileDialog(fileTreeNode.project, fileName)
    if (dialog.showAndGet()) {
      val newFileName = dialog.newFileName
      // The new name replaces only the last path segment, so "/app/a.txt" renamed to "b.txt"
      // becomes "/app/b.txt"; a path without a parent yields null here.
      val newPath = fileTreeNode.fileTreePath
        .path
        .parent
        ?.resolve(newFileName)
      if (newPath != null) {
        // The move runs asynchronously, and the tree is refreshed only after moveFile returns
        // without throwing.
        applicationService.coroutineScope.launch {
          try {
            applicationService.moveFile(fileTreeNode.fileTreePath, newPath)
            // Tree updates go to the EDT, and ModalityState.any() lets the refresh run even while
            // a modal dialog is showing.
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
              // Reloading the parent node makes the renamed child appear under its new name.
              fileSystemTree.updateTree(fileTreeNode.parent)
            }
          }
          catch (ex: Exception) {
            Notification(
              "Docker",
              DockerBundle.message("ShowFiles.notification.content.error.occurred.while.renaming.file", fileTreeNode.fileTreePath.path),
              NotificationType.ERROR
            ).notify(fileTreeNode.project)
          }
        }
      }
      else {
        Notification(
          "Docker",
          DockerBundle.message("ShowFiles.notification.content.could.not.resolve.new.file.name"),
          NotificationType.ERROR
        ).notify(fileTreeNode.project)
      }
    }
  }

  inner class RenameFileDialog(
    project: Project,
    private val fileName: String
  ) : DialogWrapper(project) {
    private val newNameField = JTextField()
    /**
     * The dialog sets this only in doOKAction, so it is read after showAndGet returns true.
     */
    var newFileName: String = ""
      private set

    init {
      title = DockerBundle.message("ShowFiles.dialog.title.rename.file")
      // DialogWrapper.init() calls createCenterPanel, which reads newNameField, and that field is
      // already set because it is declared above this block.
      init()
    }

    override fun createCenterPanel(): JComponent {
      val pathLabel = JLabel(DockerBundle.message("ShowFiles.rename.file.to", fileName))
      val panel = JPanel(BorderLayout())
      panel.add(pathLabel, BorderLayout.NORTH)
      panel.add(newNameField, BorderLayout.CENTER)
      return panel
    }

    override fun doOKAction() {
      // Input "  b.txt " becomes "b.txt", while whitespace-only input becomes empty, shows the
      // error and keeps the dialog open because super.doOKAction is skipped.
      newFileName = newNameField.text.trim()
      if (newFileName.isNotEmpty()) {
        super.doOKAction()
      }
      else {
        Messages.showErrorDialog(
          contentPane,
          DockerBundle.message("ShowFiles.dialog.message.file.name.cannot.be.empty"),
          DockerBundle.message("ShowFiles.dialog.title.invalid.file.name")
        )
      }
    }
  }
}
