/*
 * Plugs Docker mounts into the mounts-aware provider: it passes the Docker mount provider and
 * turns Docker NIO paths back into eel paths.
 */
package com.intellij.docker.ijent

import com.intellij.platform.eel.nioFs.impl.MountsAwareFileSystemProvider
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.ijent.community.impl.nio.AbsoluteIjentNioPath
import com.intellij.platform.ijent.community.impl.nio.fs.IjentEphemeralRootAwarePath
import com.intellij.platform.ijent.fs.IjentFileSystemApi

import java.nio.file.Path
import java.nio.file.spi.FileSystemProvider

/**
 * A [MountsAwareFileSystemProvider] over the given [FileSystemProvider] that uses [DockerMountProvider]
 * and unwraps absolute paths of Docker eels.
 */
class DockerMountsAwareFileSystemProvider(delegate: FileSystemProvider) : MountsAwareFileSystemProvider(delegate, DockerMountProvider) {
  override fun unwrapEelPath(path: Path): Pair<EelPath, IjentFileSystemApi>? {
    // Returns a pair only for a Docker path that wraps an absolute IJent path; any other path
    // gives null.
    if (path.getEelDescriptor() is DockerEelDescriptor) {
      if (path is IjentEphemeralRootAwarePath) {
        val ijentPath = path.originalPath
        if (ijentPath is AbsoluteIjentNioPath) {
          val fileSystemApi = ijentPath.fileSystem.ijentFs
          return ijentPath.eelPath to fileSystemApi
        }
      }
    }
    return null
  }
}
