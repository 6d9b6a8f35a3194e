package com.intellij.docker.runtimes.deploy

import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.ui.utils.select
import kotlinx.coroutines.CoroutineScope

/** On the EDT, before compose starts: shows the deployment's node (and so its log) in the Services view. */
internal class DockerComposeDeployerDeployClosure2(
  private val promise: DockerDeferredRuntime<ComposeApplicationRuntime>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    promise.select()
  }
}
