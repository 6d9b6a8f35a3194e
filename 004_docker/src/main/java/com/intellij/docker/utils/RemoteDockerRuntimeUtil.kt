/*
 * Copies a path out of a Docker container as a tar archive into a temporary file, then unpacks the
 * archive's entries onto the local file system. The download overloads all lead to the one taking
 * an extractor. That overload streams the archive from copyArchiveFromContainer through
 * executeAgentTask, hands the finished temp file to the extractor (extractTar by default) and
 * deletes it afterward. executeAgentTask waits on agent futures and turns server errors whose
 * message names certain exceptions into the Wrapped* types. Extraction either renames each entry's
 * first path segment to the target's name or runs it through a caller mapping, and writes only
 * inside the target directory.
 */
package com.intellij.docker.utils

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.TarCompressionUtil
import com.intellij.docker.remoteRunRuntime.WrappedConflictException
import com.intellij.docker.remoteRunRuntime.WrappedInternalServerErrorException
import com.intellij.docker.remoteRunRuntime.WrappedNotFoundException
import com.intellij.docker.remoteRunRuntime.WrappedNotModifiedException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remoteServer.util.ServerRuntimeException
import com.intellij.util.Function
import com.intellij.util.PathUtil
import com.intellij.util.ThrowableConsumer
import kotlinx.coroutines.future.await
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.io.IOUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.function.Predicate

object RemoteDockerRuntimeUtil {
  private val LOG: Logger = Logger.getInstance(RemoteDockerRuntimeUtil::class.java)

  @JvmStatic
  @Throws(IOException::class, ServerRuntimeException::class)
  fun download(application: DockerAgentContainer,
               resourcePath: String,
               targetFile: File,
               remoteToLocalPathName: Map<String, String>?,
               machineName: String?,
               remotePathFilter: Predicate<String>?) {
    // Map adapter: a remote path missing from the map yields null, which extractTar treats as a
    // reason to skip that entry.
    download(application, resourcePath, targetFile, remoteToLocalPathName?.let { Function<String, String> { key -> it[key] } }, machineName, remotePathFilter)
  }

  @JvmStatic
  @Throws(IOException::class, ServerRuntimeException::class)
  fun download(application: DockerAgentContainer,
               resourcePath: String,
               targetFile: File,
               remoteToLocalMapping: Function<String, String>?,
               machineName: String?,
               remotePathFilter: Predicate<String>?) {
    download(application, resourcePath, machineName) { tarFile ->
      extractTar(tarFile, resourcePath, targetFile, remoteToLocalMapping, remotePathFilter)
    }
  }

  @JvmStatic
  @Throws(IOException::class, ServerRuntimeException::class)
  fun download(application: DockerAgentContainer,
               resourcePath: String,
               machineName: String?,
               extractor: ThrowableConsumer<in File, out IOException>) {

    // The container id hash only serves as the temp file's name prefix.
    val tarFile = FileUtil.createTempFile(application.containerId.hashCode().toString(), ".download.tar")
    try {
      // The archive is fully written and its stream closed before the extractor runs, so the
      // extractor always reads a complete file.
      FileOutputStream(tarFile).use { tarOutputStream ->
        LOG.debug("Downloading '",
                  resourcePath,
                  "' resource from Docker container '",
                  application.containerId,
                  "' created at Docker machine ",
                  "'",
                  machineName,
                  "' to '",
                  tarFile.absolutePath,
                  "'")
        executeAgentTask(application.copyArchiveFromContainer(resourcePath)).use { requestInputStream ->
          val size = IOUtils.copyLarge(requestInputStream, tarOutputStream)
          LOG.debug("Downloaded ",
                    size,
                    " bytes from container '",
                    application.containerId,
                    "' to '",
                    tarFile.absolutePath,
                    "'")
        }
      }
      // If the extractor throws, the exception propagates, but the finally block still removes the
      // temp file.
      extractor.consume(tarFile)
    }
    finally {
      // A failed delete is only logged and never masks the download's result or exception.
      if (!tarFile.delete()) {
        LOG.debug("Failed to delete temporary tar file '", tarFile.path, "'")
      }
    }
  }

  @JvmStatic
  @Throws(ServerRuntimeException::class)
  fun <T> executeAgentTask(future: CompletableFuture<T>): T {
    return executeAgentTask(ThrowableComputable {
      try {
        // Blocks the calling thread until the future completes; runBlockingMaybeCancellable lets
        // cancellation of the caller abort the wait.
        return@ThrowableComputable runBlockingMaybeCancellable { future.await() }
      }
      catch (e: Exception) {
        // Cancellation passes through unchanged rather than becoming a server error; every other
        // failure reaches the message mapping below as a ServerRuntimeException.
        when (e) {
          is ServerRuntimeException, is CancellationException -> throw e
          else -> throw ServerRuntimeException(e)
        }
      }
    })
  }

  @JvmStatic
  @Throws(ServerRuntimeException::class)
  fun <T> executeAgentTask(computable: ThrowableComputable<T, out ServerRuntimeException>): T {
    try {
      return computable.compute()
    }
    catch (e: ServerRuntimeException) {
      val message = e.message ?: ""
      // Matches by substring in this order, and the first hit wins, e.g. a message containing
      // "NotFoundException" becomes WrappedNotFoundException; a null message becomes "", matches
      // nothing and is rethrown as is.
      when {
        message.contains("NotFoundException") -> throw WrappedNotFoundException(message)
        message.contains("InternalServerErrorException") -> throw WrappedInternalServerErrorException(message)
        message.contains("NotModifiedException") -> throw WrappedNotModifiedException(message)
        message.contains("ConflictException") -> throw WrappedConflictException(message)
        else -> throw e
      }
    }
  }

  @JvmStatic
  @Throws(IOException::class)
  fun extractTar(tarFile: File,
                 resourcePath: String,
                 targetFile: File,
                 remoteToLocalMapping: Function<String, String>?,
                 remotePathFilter: Predicate<String>?) {
    LOG.debug("Extracting '", tarFile.absoluteFile, "' to '", targetFile.path, "'")
    // The stream opened here is closed by the use block in the private overload.
    extractTar(BufferedInputStream(FileInputStream(tarFile)),
               resourcePath,
               targetFile,
               remoteToLocalMapping,
               remotePathFilter)
  }

  @JvmStatic
  @Throws(IOException::class)
  fun extractTar(inputStream: InputStream,
                 resourcePath: String,
                 targetFile: File,
                 remoteToLocalPathName: Map<String, String>?,
                 remotePathFilter: Predicate<String>?) {
    extractTar(inputStream,
               resourcePath,
               targetFile,
               remoteToLocalPathName?.let { Function<String, String> { key -> it[key] } },
               remotePathFilter)
  }

  @JvmStatic
  @Throws(IOException::class)
  private fun extractTar(inputStream: InputStream,
                         resourcePath: String,
                         targetFile: File,
                         remoteToLocalMapping: Function<String, String>?,
                         remotePathFilter: Predicate<String>?) {
    // Entries are read in sequence, so copyTarEntry must take the current entry's bytes from
    // tarInputStream before nextTarEntry advances.
    TarArchiveInputStream(TarCompressionUtil.decompressStream(inputStream)).use { tarInputStream ->
      var tarEntry = tarInputStream.nextTarEntry
      while (tarEntry != null) {
        // Links and other special entries, and entries with empty names, are skipped silently.
        if ((tarEntry.isFile || tarEntry.isDirectory) && StringUtil.isNotEmpty(tarEntry.name)) {
          val remoteParentPathName = PathUtil.getParentPath(resourcePath)
          // Entry names are relative to the parent of resourcePath: resourcePath "/app/out" with
          // entry "out/a.txt" gives "/app/out/a.txt".
          val remotePathName = FileUtil.toCanonicalPath(listOf(remoteParentPathName, tarEntry.name).joinToString("/"), '/')
          // An entry rejected by the filter is still created, but as an empty file.
          val isStubbed = remotePathFilter != null && !remotePathFilter.test(remotePathName)
          if (remoteToLocalMapping == null) {
            // Without a mapping, the archive's top-level name is swapped for targetFile's name and
            // placed in targetFile's parent: entry "out/a.txt" with targetFile "/tmp/res" lands at
            // "/tmp/res/a.txt".
            val localPathName = replacePathPrefix(tarEntry.name, targetFile.name)
            copyTarEntry(tarInputStream, tarEntry, targetFile.parentFile, localPathName, isStubbed)
          }
          else {
            val localPathName = remoteToLocalMapping.`fun`(remotePathName)
            if (localPathName != null) {
              // With a mapping, the mapped path is resolved inside targetFile itself, treated as a
              // directory.
              copyTarEntry(tarInputStream, tarEntry, targetFile, localPathName, isStubbed)
            }
            else {
              LOG.debug("Remote file '$remotePathName' skipped")
            }
          }
        }
        tarEntry = tarInputStream.nextTarEntry
      }
    }
  }

  @JvmStatic
  fun replacePathPrefix(path: String, newPrefix: String): String {
    // Everything before the first '/' is replaced, and a path with no slash is replaced whole:
    // ("out/a/b", "res") gives "res/a/b", and ("out", "res") gives "res".
    var index = path.indexOf('/')
    if (index == -1) {
      index = path.length
    }
    return newPrefix + path.substring(index)
  }

  private fun copyTarEntry(tarInputStream: TarArchiveInputStream,
                           tarEntry: TarArchiveEntry,
                           targetDir: File,
                           localPathName: String,
                           isStubbed: Boolean) {
    // File splits on backslashes on Windows, so such a name can create nested directories; this is
    // only logged.
    if (SystemInfo.isWindows && localPathName.contains("\\")) {
      LOG.info("Extraction path '$localPathName' contains backslashes, which will be treated as path separators")
    }
    val targetFile = File(targetDir, localPathName)
    // Rejects paths such as ones with ".." segments that resolve outside targetDir; the entry is
    // skipped and the loop continues.
    if (!isInsideDirectory(targetDir, targetFile)) {
      LOG.warn("Extraction path '$localPathName' points outside of '$targetDir', it will be skipped")
      return
    }
    if (tarEntry.isFile) {
      if (!FileUtil.createParentDirs(targetFile)) {
        LOG.warn("Failed to create parent directories for file '$targetFile' it will be skipped")
        return
      }
      // A stubbed file's bytes are never read; an existing file is left untouched.
      if (isStubbed) {
        FileUtil.createIfDoesntExist(targetFile)
      }
      else {
        // Overwrites any existing file; the tar stream ends reads at the current entry's boundary.
        FileOutputStream(targetFile).use { entryOutputStream ->
          IOUtils.copyLarge(tarInputStream, entryOutputStream)
        }
      }
    }
    else if (tarEntry.isDirectory) {
      FileUtil.createDirectory(targetFile)
    }
    else {
      LOG.warn("Failed to copy entry of unknown type '$targetFile', it will be skipped")
    }
  }

  private fun isInsideDirectory(baseDir: File, file: File): Boolean {
    // Canonical forms resolve ".." and links before comparing, and Path.startsWith compares whole
    // name elements, so "/tmp/resx" is not inside "/tmp/res".
    val basePath = baseDir.absoluteFile.canonicalFile.toPath()
    val filePath = file.absoluteFile.canonicalFile.toPath()
    return filePath.startsWith(basePath)
  }
}
