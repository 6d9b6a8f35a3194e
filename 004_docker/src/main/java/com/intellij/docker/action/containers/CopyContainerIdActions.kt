package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection

/** Copies the selected container's full id (the container dashboard's Copy Container ID). */
internal class CopyContainerIdAction : ContainerActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    // The whole id, not a shortened form.
    CopyPasteManager.getInstance().setContents(StringSelection(runtime.id))
  }
}

/** Copies the id of the selected container's image (the container dashboard's Copy Image ID). */
internal class CopyContainerImageIdAction : ContainerActionBase() {
  /**
   * Hidden when the container has no image id.
   */
  override fun isVisible(runtime: DockerApplicationRuntime): Boolean = runtime.imageId != null

  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    // Checked again at click time; when the id is gone, nothing is copied.
    CopyPasteManager.getInstance().setContents(StringSelection(runtime.imageId ?: return))
  }
}
