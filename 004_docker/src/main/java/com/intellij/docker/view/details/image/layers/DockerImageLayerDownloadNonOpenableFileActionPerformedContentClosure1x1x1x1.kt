package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.util.TarEntryWrapper

// Matches the tar entry of the layer that contains the node
internal class DockerImageLayerDownloadNonOpenableFileActionPerformedContentClosure1x1x1x1(
  private val node: DockerImageLayerFileNodeWrapper
) : suspend (TarEntryWrapper) -> Boolean {
  /**
   * Outer tar is the saved image; this picks the layer archive whose name equals the node's parent
   * tar name.
   */
  override suspend fun invoke(e: TarEntryWrapper): Boolean {
    return e.entry.name == node.info.parentTarFileName
  }
}
