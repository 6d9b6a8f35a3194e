/*
 * Turns each tar entry of one image layer into a FileInfo and passes it to the downstream
 * collector. Entries that are not directories, that the predicate accepts and that are under 20
 * MiB get their content copied into a new temp file under the preview root. Bigger ones are logged
 * as an error and get no preview. Every entry, with or without a preview, is still emitted.
 */
package com.intellij.docker.agent.image.layers

import com.intellij.docker.agent.util.TarEntryWrapper
import com.intellij.docker.agent.util.nullize
import java.nio.file.Files
import java.nio.file.Path
import kotlin.Lazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import org.apache.commons.compress.archivers.tar.TarArchiveEntry

internal class LayerFileInfoCollector(
  private val downstream: FlowCollector<DockerImageLayersAnalyzer.FileInfo>,
  private val isFileOpenable: (String) -> Boolean,
  private val layerEntry: TarArchiveEntry,
  private val tempFilesForPreviewRoot: Lazy<Path>,
) : FlowCollector<TarEntryWrapper> {
  override suspend fun emit(value: TarEntryWrapper) {
    val (tarEntryStream, entry) = value

    // Create a temp file for the preview, if the file is openable and not too big
    val tempFileForPreviewPath: Path? = if (!entry.isDirectory &&
                                            isFileOpenable(entry.name)) {
      // 20 * 1024 * 1024 = 20,971,520 bytes, so a file of exactly that size is already rejected.
      if (entry.size >= 20 * 1024 * 1024L) {
        DockerImageLayersAnalyzer.LOG.error("Openable file is too big, ignore it. file: ${entry.name}, size: ${entry.size}")
        null
      }
      else {
        // The Lazy root is first read here, so it is only resolved once an openable, small enough
        // entry appears.
        kotlin.io.path.createTempFile(tempFilesForPreviewRoot.value)
      }
    }
    else null

    // Copy the entry content into the temp file for the preview
    tempFileForPreviewPath?.let {
      withContext(Dispatchers.IO) {
        // The whole entry is buffered in memory, which the size check bounds. The blocking read
        // and write run on the IO dispatcher.
        Files.write(it, tarEntryStream.readAllBytes())
      }
    }

    val fileInfo = DockerImageLayersAnalyzer.FileInfo(
      layerHash = layerEntry.name,
      previewTempFilePath = tempFileForPreviewPath, // will be null if not applicable
      isDirectory = entry.isDirectory,
      path = entry.name,
      sizeInBytes = entry.size,
      linkPath = entry.linkName.nullize())
    downstream.emit(fileInfo)
  }
}
