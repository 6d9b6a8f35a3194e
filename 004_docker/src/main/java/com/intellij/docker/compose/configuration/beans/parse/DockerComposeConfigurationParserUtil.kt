package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem

/** Compose files are parsed from disk: edits still in the editor are written first. */
object DockerComposeConfigurationParserUtil {
  /** Documents of [files] open with changes not yet on disk. */
  fun getUnsavedDocuments(fileDocumentManager: FileDocumentManager, files: List<String>): List<Document> {
    val fileSystem = LocalFileSystem.getInstance()
    // Paths with no file in the local file system, or files with no document loaded, are skipped
    // because there is nothing to save.
    return files.mapNotNull { fileSystem.findFileByPath(it) }
      .mapNotNull { fileDocumentManager.getCachedDocument(it) }
      .filter { fileDocumentManager.isDocumentUnsaved(it) }
  }

  fun saveDocuments(fileDocumentManager: FileDocumentManager, documents: List<Document>) {
    documents.forEach { fileDocumentManager.saveDocument(it) }
  }

  /** Saves the unsaved documents of [files] on the UI thread, in a write action, and waits for it. */
  fun saveDockerComposeFiles(files: List<String>, modalityState: ModalityState) {
    val application = ApplicationManager.getApplication()
    // invokeAndWait because the caller parses from disk next and must not continue until the save
    // is done.
    application.invokeAndWait({
      // Saving documents needs a write action.
      application.runWriteAction(Runnable {
        val fileDocumentManager = FileDocumentManager.getInstance()
        saveDocuments(fileDocumentManager, getUnsavedDocuments(fileDocumentManager, files))
      })
    }, modalityState)
  }
}
