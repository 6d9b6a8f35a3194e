/*
 * A cold Flow over one layer's tar entries. Each collect call wraps the given collector in a new
 * LayerFileInfoCollector and drives the source through it, so FileInfo values arrive in source
 * order.
 */
package com.intellij.docker.agent.image.layers

import com.intellij.docker.agent.util.TarEntryWrapper
import kotlin.Lazy
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.apache.commons.compress.archivers.tar.TarArchiveEntry

internal class LayerFileInfoFlow(
  private val sourceFlow: Flow<TarEntryWrapper>,
  private val isFileOpenable: (String) -> Boolean,
  private val layerEntry: TarArchiveEntry,
  private val tempFilesForPreviewRoot: Lazy<Path>,
) : Flow<DockerImageLayersAnalyzer.FileInfo> {
  override suspend fun collect(collector: FlowCollector<DockerImageLayersAnalyzer.FileInfo>) {
    val downstream = LayerFileInfoCollector(collector, isFileOpenable, layerEntry, tempFilesForPreviewRoot)

    // Suspends until the source completes, and each temp file is written before its FileInfo is
    // emitted.
    sourceFlow.collect(downstream)
  }
}
