/*
 * Implements the same facade for the local machine using JDK file calls and system properties.
 * Paths need no mapping, and a single shared instance is built lazily.
 */
package com.intellij.docker.agent.eel

import io.ktor.util.toUpperCasePreservingASCIIRules

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocalFacade : DockerEel.Facade {
  override suspend fun createTempFile(prefix: String, suffix: String): Path =
    withContext(Dispatchers.IO) {
      Files.createTempFile(prefix, suffix)
    }

  override suspend fun createTempDir(prefix: String): Path =
    withContext(Dispatchers.IO) {
      Files.createTempDirectory(prefix)
    }

  override fun toBuildEnvPath(path: String): String = path

  /**
   * getOsUserID is only consulted on Linux.
   */
  override suspend fun getLinuxUserId(): OsUserID? = if (isLinux()) {
    getOsUserID()
  } else {
    null
  }

  /**
   * This check needs an exact "Linux", while the Windows check is a case-insensitive prefix.
   */
  override fun isLinux(): Boolean = System.getProperty("os.name") == "Linux"

  override fun isWindows(): Boolean = System.getProperty("os.name").toUpperCasePreservingASCIIRules().startsWith("WINDOWS")

  override fun getUserHome(): String = System.getProperty("user.home")

  companion object {
    // lazy is synchronized by default, so threads share one instance.
    val instance: DockerEel.Facade by lazy { LocalFacade() }
  }
}
