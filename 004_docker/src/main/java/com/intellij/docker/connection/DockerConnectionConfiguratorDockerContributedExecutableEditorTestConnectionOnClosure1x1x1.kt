/*
 * Shows an already-computed docker version Result in the editor's docker path field, ignoring the
 * scope argument and running in the caller's context.
 */
package com.intellij.docker.connection

import com.intellij.docker.ui.utils.updateExecutableVersion
import kotlinx.coroutines.CoroutineScope

internal class DockerConnectionConfiguratorDockerContributedExecutableEditorTestConnectionOnClosure1x1x1(
  private val editor: DockerConnectionConfigurator.DockerContributedExecutableEditor,
  private val dockerVersionResult: Result<String>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    updateExecutableVersion(editor.myDockerPath, dockerVersionResult)
  }
}
