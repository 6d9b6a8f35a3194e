package com.intellij.docker.agent.util

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.remote.execCommandAsRoot
import com.intellij.docker.agent.remote.await
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Who owns the files put into a container: kept as the archive says (root), or a given user and group. */
sealed class TarArchiveEntriesOwnershipStrategy {
  abstract fun apply(entry: TarArchiveEntry)

  object Root : TarArchiveEntriesOwnershipStrategy() {
    override fun apply(entry: TarArchiveEntry) {}
    override fun toString(): String = "root"
  }

  data class User(val uid: Long, val gid: Long) : TarArchiveEntriesOwnershipStrategy() {
    override fun apply(entry: TarArchiveEntry) {
      entry.setUserId(uid)
      entry.setGroupId(gid)
    }
  }
}

object DockerContainerUtil {
  /** The ownership of [user] in the container (its uid and gid there); root when the user can't be resolved. */
  suspend fun safeGetOwnershipStrategy(container: DockerAgentContainer, user: String): TarArchiveEntriesOwnershipStrategy {
    val uid = container.execCommandAsRoot("id", "-u", user).await()
    val gid = container.execCommandAsRoot("id", "-g", user).await()
    // An unknown user or a failing id keeps the archive's own ownership.
    if (uid.exitCode != 0 || gid.exitCode != 0) return TarArchiveEntriesOwnershipStrategy.Root
    val u = uid.stdOut.joinToString("").trim().toLongOrNull() ?: return TarArchiveEntriesOwnershipStrategy.Root
    val g = gid.stdOut.joinToString("").trim().toLongOrNull() ?: return TarArchiveEntriesOwnershipStrategy.Root
    // uid 0 is treated as root whatever the group, leaving the entries unchanged.
    return if (u == 0L) TarArchiveEntriesOwnershipStrategy.Root else TarArchiveEntriesOwnershipStrategy.User(u, g)
  }

  /** Copies a regular file to [remoteTarget] in the container (its folder must exist), owned as [ownership] says. */
  suspend fun copyRegularFileToContainer(container: DockerAgentContainer, sourceFile: Path, remoteTarget: String,
                                         ownership: TarArchiveEntriesOwnershipStrategy) {
    val bytes = ByteArrayOutputStream()
    // The whole archive is built in memory before it is sent.
    TarArchiveOutputStream(bytes).use { tar ->
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
      // The entry is named after the target's last segment and is unpacked into the target's
      // folder.
      val entry = TarArchiveEntry(sourceFile.toFile(), remoteTarget.substringAfterLast('/'))
      ownership.apply(entry)
      tar.putArchiveEntry(entry)
      Files.copy(sourceFile, tar)
      tar.closeArchiveEntry()
    }
    // "/file" and "file" both unpack into "/", and "a/b" into "a".
    container.copyTarArchiveToContainer(ByteArrayInputStream(bytes.toByteArray()), remoteTarget.substringBeforeLast('/', "/").ifEmpty { "/" })
  }
}
