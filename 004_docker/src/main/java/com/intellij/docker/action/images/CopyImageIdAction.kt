package com.intellij.docker.action.images

import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection

/** Copies the selected image's full id (the image dashboard's Copy Image ID). */
internal class CopyImageIdAction : ImageActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) {
    // The whole id, to the system clipboard.
    CopyPasteManager.getInstance().setContents(StringSelection(runtime.id))
  }
}
