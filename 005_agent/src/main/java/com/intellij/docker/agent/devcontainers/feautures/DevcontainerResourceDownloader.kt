package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.eel.DockerEel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/** Fetches a devcontainer resource (a feature) and unpacks it; the result is the folder holding its files. */
abstract class DevcontainerResourceDownloader(
  val resource: DevcontainerResource,
  val workingDir: Path,
  val proxy: DevcontainerDataExchangeProxy,
) {
  abstract suspend fun downloadAndExtract(): Path?
}

/** Unpacks a tar stream into [targetPath]; entries that would land outside it are refused. */
internal fun extractTar(input: InputStream, targetPath: String, proxy: DevcontainerDataExchangeProxy) {
  val root = Path.of(targetPath).toAbsolutePath().normalize()
  val tar = TarArchiveInputStream(input)
  while (true) {
    val entry = tar.nextEntry ?: break
    val target = root.resolve(entry.name).normalize()
    check(target.startsWith(root)) { "Archive entry ${entry.name} points outside $root" }
    when {
      entry.isDirectory -> Files.createDirectories(target)
      entry.isFile -> {
        Files.createDirectories(target.parent)
        Files.copy(tar, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
      }
      else -> proxy.getPrinter().printWarning("Skipped archive entry ${entry.name}")
    }
  }
}

internal suspend fun saveToTempFile(workingDir: Path, content: ByteArray, resource: DevcontainerResource, ext: String): Path {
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
internal suspend fun extractResource(workingDir: Path, resource: DevcontainerResource, tarPath: Path, proxy: DevcontainerDataExchangeProxy): Path {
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
internal fun Throwable.resolveMessage(): String = message ?: cause?.resolveMessage() ?: toString()
