/*
 * Implements the Docker agent facade on top of an EelApi. File creation goes to its filesystem, OS
 * checks to its platform, and user data to its userInfo. Eel results are turned into exceptions by
 * getOrThrow, and paths come back as NIO paths.
 */
package com.intellij.docker.agent.eel

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.fs.CreateTemporaryEntryOptionsBuilder
import com.intellij.platform.eel.fs.createTemporaryFile
import com.intellij.platform.eel.getOrThrow
import com.intellij.platform.eel.isLinux
import com.intellij.platform.eel.isPosix
import com.intellij.platform.eel.isWindows
import com.intellij.platform.eel.path.EelPath

import java.nio.file.Path

internal class EelFacade(val eelApi: EelApi) : DockerEel.Facade {
  override suspend fun createTempFile(prefix: String, suffix: String): Path {
    // eelIt runs the request that the builder chain set up. getOrThrow then throws if the result
    // is an error.
    return eelApi.fs.createTemporaryFile().prefix(prefix).suffix(suffix).eelIt().getOrThrow().toNioPath()
  }

  override suspend fun createTempDir(prefix: String): Path {
    return eelApi.fs.createTemporaryDirectory(CreateTemporaryEntryOptionsBuilder().prefix(prefix).build()).getOrThrow().toNioPath()
  }

  override fun toBuildEnvPath(path: String): String {
    // For example, with rootPath C:\env and path C:\env\proj\a, relativize gives proj\a and the
    // slashes are flipped, which yields /proj/a. Any other descriptor returns the input unchanged.
    val buildPath = Path.of(path)
    // For a path-bound POSIX environment, map the local path under its root to the absolute path inside the environment.
    return when(val descriptor = eelApi.descriptor) {
      is EelPathBoundDescriptor if descriptor.osFamily.isPosix ->
        EelPath.parse("/", descriptor).resolve(descriptor.rootPath.relativize(buildPath).toString().replace('\\', '/')).toString()

      else -> path
    }
  }

  override suspend fun getLinuxUserId(): OsUserID? {
    // The cast gives null for non-POSIX user info. Together with the Linux check, this means macOS
    // and Windows both return null.
    val userPosixInfo = eelApi.userInfo as? EelUserPosixInfo
    return when {
      userPosixInfo != null && eelApi.platform.isLinux -> OsUserID(userPosixInfo.uid, userPosixInfo.gid)
      else -> null
    }
  }

  override fun isLinux(): Boolean = eelApi.platform.isLinux

  override fun isWindows(): Boolean = eelApi.platform.isWindows

  /**
   * The home path comes from the eel user info, so it can differ from the local JVM's user.home.
   */
  override fun getUserHome(): String = eelApi.userInfo.home.toNioPath().toString()
}
