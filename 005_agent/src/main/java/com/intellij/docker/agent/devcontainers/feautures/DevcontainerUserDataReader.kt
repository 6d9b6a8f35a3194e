/*
 * Reads an image's user accounts. It creates a container from the image without starting it,
 * copies /etc/passwd out as a tar archive, parses that file into entries keyed by user name, and
 * then removes the container. The container ID from creation ties these three steps together.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.util.execOnIO
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.ByteArrayOutputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DevcontainerUserDataReader(val dockerClient: DockerClient) {

  suspend fun getPwdEntries(imageName: String): Map<String, PwdEntry> {
    return withContext(Dispatchers.IO) {
      val containerCmd = dockerClient.createContainerCmd(imageName)
      val createContainerResponse = containerCmd.execOnIO()
      // If the archive has no entry, or its first entry is a directory, this yields null and the
      // call returns an empty map.
      val passwordFileEntries = extractPwdFile(createContainerResponse.id)?.let { parsePwdFile(it) }
      val removeCmd = dockerClient.removeContainerCmd(createContainerResponse.id)
      removeCmd.execOnIO()
      passwordFileEntries ?: emptyMap()
    }
  }

  data class PwdEntry(
    val password: String,
    val UID: String, // TODO: type?
    val GID: String, // TODO: type?
    val directory: String,
    val shell: String
  )

  /**
   * Parses passwd lines of the form `name:password:UID:GID:gecos:directory:shell`, keyed by user name.
   */
  private fun parsePwdFile(content: String): Map<String, PwdEntry> {
    /**
     * When a user name appears on more than one line, toMap keeps the entry from the later line.
     */
    return content.lines().mapNotNull {
      val chunks = it.split(":")
      // Lines without exactly seven fields are skipped, such as a trailing blank line. For
      // root:x:0:0:root:/root:/bin/bash the key is root, and the gecos field "root" is dropped.
      if (chunks.size == 7) {
        chunks[0] to PwdEntry(chunks[1], chunks[2], chunks[3], chunks[5], chunks[6])
      }
      else null
    }.toMap()
  }

  private fun extractPwdFile(containerId: String): String? {
    return dockerClient.copyArchiveFromContainerCmd(containerId, "/etc/passwd")
      .exec()
      .use { tarStream ->
        TarArchiveInputStream(tarStream).use { tarInput ->
          val entry = tarInput.nextEntry
          if (entry == null || entry.isDirectory) {
            return null
          }
          return ByteArrayOutputStream().use { out ->
            tarInput.copyTo(out)
            out.toString(Charsets.UTF_8)
          }
        }
      }
  }

}
