package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.util.TarCompressionUtil
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

// The node's content read from the saved image: its layer's archive, then its entry there; null when either is missing
internal class DockerImageLayerDownloadNonOpenableFileActionPerformedContentClosure1x1x1(
  private val inputStream: InputStream,
  private val node: DockerImageLayerFileNodeWrapper,
) : suspend (CoroutineScope) -> ByteArray? {
  override suspend fun invoke(scope: CoroutineScope): ByteArray? {
    // The outer archive is the saved image; its first matching entry is the node's layer.
    val layer = TarCompressionUtil.getTarEntries(inputStream)
                  .firstOrNull(DockerImageLayerDownloadNonOpenableFileActionPerformedContentClosure1x1x1x1(node)) ?: return null
    // The layer is read directly from the outer entry's stream, without extracting it first.
    val file = TarCompressionUtil.getTarEntries(layer.stream)
                 .firstOrNull(DockerImageLayerDownloadNonOpenableFileActionPerformedContentClosure1x1x1x2(node)) ?: return null
    // Reads the whole file into memory.
    return file.stream.readAllBytes()
  }
}
