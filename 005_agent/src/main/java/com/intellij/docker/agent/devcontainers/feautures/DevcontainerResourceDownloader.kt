package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.eel.DockerEel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream

private suspend fun saveToTempFile(workingDir: Path, content: ByteArray, resource: DevcontainerResource, ext: String): Path {
  val tempPath = withContext(Dispatchers.IO) {
    val facade = DockerEel.getFacade(workingDir)
    facade.createTempFile("devcontainer-${resource.ref.id}-feature-", ext)
  }
  // The content is written after the IO context is left, so this blocking write runs on the
  // caller's dispatcher.
  Files.write(tempPath, content)
  return tempPath
}

/**
 * Extracts the tar archive (or .tgz) at [tarPath] into the proxy's cache directory and returns that directory.
 * Creates the target directory via withContext(Dispatchers.IO), then delegates to [extractTar].
 */
private suspend fun extractResource(workingDir: Path, resource: DevcontainerResource, tarPath: Path, proxy: DevcontainerDataExchangeProxy): Path {
  val cachePath = proxy.getCachePath(workingDir)
  // The archive is unpacked into its own folder under the cache, keyed by namespace and then id.
  val targetPath = "$cachePath/${resource.ref.namespace}/${resource.ref.id}"
  withContext(Dispatchers.IO) {
    Files.createDirectories(Path.of(targetPath))
  }
  val tarTarget = tarPath
  val inputStream = withContext(Dispatchers.IO) { Files.newInputStream(tarTarget) }
  // Only a ".tgz" file name selects gzip decompression; any other name, including ".tar.gz", is
  // read as a plain tar stream.
  if (tarPath.fileName.toString().endsWith(".tgz")) {
    inputStream.use { gzis ->
      GZIPInputStream(gzis).use { filteredIs ->
        extractTar(filteredIs, targetPath, proxy)
      }
    }
  }
  else {
    inputStream.use { filteredIs ->
      extractTar(filteredIs, targetPath, proxy)
    }
  }
  return Path.of(targetPath)
}

/**
 * Walks the cause chain for the first non-null message, falling back to toString() so the result
 * is never null.
 */
private fun Throwable.resolveMessage() = message ?: cause?.resolveMessage() ?: toString()
