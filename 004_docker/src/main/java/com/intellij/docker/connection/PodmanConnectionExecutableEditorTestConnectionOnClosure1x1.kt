package com.intellij.docker.connection

import com.intellij.docker.ui.utils.updateExecutableVersion
import kotlinx.coroutines.CoroutineScope

// Shows the outcome of the podman version check next to the executable path field.
internal class PodmanConnectionExecutableEditorTestConnectionOnClosure1x1(
  private val editor: PodmanConnectionExecutableEditor,
  private val podmanVersionResult: Result<String>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Shows either the version text or the failure from the result beside the path field.
    updateExecutableVersion(editor.podmanPath, podmanVersionResult)
  }
}
