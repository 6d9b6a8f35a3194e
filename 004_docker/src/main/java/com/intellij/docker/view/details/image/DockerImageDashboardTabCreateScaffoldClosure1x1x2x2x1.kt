package com.intellij.docker.view.details.image

import kotlinx.coroutines.CoroutineScope

/** Coroutine body of a tag's remove action: untags the image by that repo tag. */
internal class DockerImageDashboardTabCreateScaffoldClosure1x1x2x2x1(
  private val tab: DockerImageDashboardTab,
  private val repoTag: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument is not used; the removal runs in the caller's coroutine.
    tab.onRemoveTagAction(repoTag)
  }
}
