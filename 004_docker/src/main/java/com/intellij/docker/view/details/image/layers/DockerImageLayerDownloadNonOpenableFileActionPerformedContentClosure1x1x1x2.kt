/*
 * Predicate that picks out the tar entry whose name equals the node's path exactly.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.util.TarEntryWrapper

// Matches the tar entry of the node itself
internal class DockerImageLayerDownloadNonOpenableFileActionPerformedContentClosure1x1x1x2(
  private val node: DockerImageLayerFileNodeWrapper
) : suspend (TarEntryWrapper) -> Boolean {
  override suspend fun invoke(e: TarEntryWrapper): Boolean {
    // The comparison is an exact, case-sensitive string match.
    return e.entry.name == node.info.path
  }
}
