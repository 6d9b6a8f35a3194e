package com.intellij.docker.agent.image.layers

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.util.TarCompressionUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Lists the files of every layer of an image, from the archive the engine saves: each layer tar in
 * it gives the files it adds or changes.
 */
class DockerImageLayersAnalyzer(private val client: DockerClient) {
  /** One file of a layer; an openable file small enough gets a temp copy for preview. */
  data class FileInfo(
    val layerHash: String,
    val previewTempFilePath: Path?,
    val isDirectory: Boolean,
    val path: String,
    val sizeInBytes: Long,
    val linkPath: String?,
  )

  fun analyze(imageName: String, isFileOpenable: (String) -> Boolean): Flow<FileInfo> = flow {
    val tempRoot = lazy { Files.createTempDirectory("docker-layers") }
    client.saveImageCmd(imageName).exec().use { archive ->
      TarCompressionUtil.getTarEntries(archive).collect { (archiveStream, entry) ->
        if (!entry.isDirectory && entry.name.endsWith(".tar")) {
          LayerFileInfoFlow(TarCompressionUtil.getTarEntries(archiveStream), isFileOpenable, entry, tempRoot).collect { emit(it) }
        }
      }
    }
  }.flowOn(Dispatchers.IO)

  companion object {
    @JvmField
    val LOG: Logger = LoggerFactory.getLogger(DockerImageLayersAnalyzer::class.java)
  }
}
