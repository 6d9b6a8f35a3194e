// Stand-in for the host's eel API: the local machine's API, and eel paths seen as this JVM's paths.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelUserInfo
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.fs.EelFileSystemPosixApi
import com.sun.security.auth.module.UnixSystem
import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.fs.CreateTemporaryEntryOptions
import com.intellij.platform.eel.impl.base.fs.EelFsResultImpl
import java.nio.file.Files
import java.nio.file.Path

val localEel: EelApi = object : EelApi {
  // Always a POSIX file system, even on Windows, where the host's local eel offers a Windows one.
  override val fs: EelFileSystemApi = object : EelFileSystemPosixApi {
    override val user: EelUserPosixInfo = object : EelUserPosixInfo {
      override val home: EelPath = EelPath.parse(System.getProperty("user.home"), LocalEelDescriptor)
      override val uid: Int get() = UnixSystem().uid.toInt()
      override val gid: Int get() = UnixSystem().gid.toInt()
    }

    override suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions): EelResult<EelPath, EelFileSystemApi.CreateTemporaryEntryError> =
      EelFsResultImpl.Ok(EelPath.parse(Files.createTempDirectory(options.prefix).toString(), LocalEelDescriptor))

    override suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions): EelResult<EelPath, EelFileSystemApi.CreateTemporaryEntryError> =
      EelFsResultImpl.Ok(EelPath.parse(Files.createTempFile(options.prefix, options.suffix).toString(), LocalEelDescriptor))
  }
  override val descriptor: EelDescriptor = LocalEelDescriptor
  override val platform: EelPlatform = LocalEelDescriptor.platform
  override val userInfo: EelUserInfo = fs.user
}

/** Local eel paths are this JVM's paths; other machines' paths are not reachable here. */
fun EelPath.asNioPath(): Path {
  // A remote machine's path fails this check, whereas the host maps such a path to a routed NIO
  // path.
  check(descriptor == LocalEelDescriptor) { "No local view of $this on $descriptor" }
  return Path.of(toString())
}
