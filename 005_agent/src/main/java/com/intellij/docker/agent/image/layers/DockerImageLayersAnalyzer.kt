package com.intellij.docker.agent.image.layers

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.cli.DockerImageHistoryItem
import com.intellij.docker.agent.util.TarCompressionUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The layers of an image: its history, and after [analyze] the files each layer adds or changes,
 * read from the archive the engine saves.
 */
class DockerImageLayersAnalyzer(private val agent: DockerAgent, private val image: DockerAgentImage) {
  /** One file of a layer (an entry of the layer's archive [parentTarFileName]); an openable file small enough gets a temp copy for preview. */
  class FileInfo(
    layerHash: String,
    previewTempFilePath: Path?,
    val isDirectory: Boolean,
    val path: String,
    val sizeInBytes: Long,
    linkPath: String?,
  ) {
    val parentTarFileName: String = layerHash
    val tempFileForPreviewPath: Path? = previewTempFilePath
    val link: String? = linkPath
  }

  /** A history step of the image; [digest] and [content] are known only for steps with a file layer, after analysis. */
  data class Layer(
    val id: String,
    val command: String,
    val comment: String,
    val createdAt: String,
    val createdSince: String,
    val size: String,
    val digest: String = "",
    val content: List<FileInfo> = emptyList(),
  ) {
    /** The layer's files by path. */
    val filesTree: Map<String, FileInfo> get() = content.associateBy { it.path.removePrefix("./").trimEnd('/') }
  }

  /**
   * Pairs the archive's layers (oldest first, as manifest.json lists them) with the history steps
   * that made files (those of a non-zero size), and gives all steps newest first.
   */
  suspend fun analyze(isFileOpenable: (String) -> Boolean): List<Layer> {
    val history = agent.cliFacade.docker().history(image.imageId)
    // Lazy, so the temporary directory is created only when something first asks for it.
    val tempRoot = lazy { Files.createTempDirectory("docker-layers") }
    val filesByLayer = mutableMapOf<String, List<FileInfo>>()
    var layerOrder = emptyList<String>()
    withContext(Dispatchers.IO) {
      agent.dockerClient.saveImageCmd(image.imageId).exec().use { archive ->
        TarCompressionUtil.getTarEntries(archive).collect { (stream, entry) ->
          when {
            entry.name == "manifest.json" ->
              layerOrder = mapper.readTree(stream.readAllBytes()).path(0).path("Layers").map { it.asText() }
            entry.isFile && entry.name.endsWith(".tar") ->
              filesByLayer[entry.name] = LayerFileInfoFlow(TarCompressionUtil.getTarEntries(stream), isFileOpenable, entry, tempRoot).toList()
          }
        }
      }
    }
    // The history is newest first; it is reversed so it can be walked in the same order as
    // layerOrder.
    val withFiles = mapToLayers(history).reversed().toMutableList()
    var next = 0
    for (layerName in layerOrder) {
      // Steps of zero size, with "0B" and "0" both counted as empty, made no layer in the archive
      // and are skipped.
      while (next < withFiles.size && withFiles[next].size.isEmptySize()) next++
      if (next == withFiles.size) break
      // "abc/layer.tar" and "abc.tar" both give the hash "abc".
      val hash = layerName.removeSuffix("/layer.tar").removeSuffix(".tar")
      // A layer whose archive was not found gets no files but still takes the digest.
      withFiles[next] = withFiles[next].copy(digest = "sha256:$hash", content = filesByLayer[layerName].orEmpty())
      next++
    }
    // Back to newest first, the order `docker history` gives.
    return withFiles.reversed()
  }

  companion object {
    @JvmField
    val LOG: Logger = LoggerFactory.getLogger(DockerImageLayersAnalyzer::class.java)
    private val mapper = ObjectMapper()

    private fun String.isEmptySize(): Boolean = trim().let { it == "0B" || it == "0" }

    /** The steps of `docker history` (newest first) as layers without files yet. */
    @JvmStatic
    fun mapToLayers(history: List<DockerImageHistoryItem>): List<Layer> = history.map {
      Layer(it.id, it.createdBy, it.comment, it.createdAt, it.createdSince, it.size)
    }
  }
}
