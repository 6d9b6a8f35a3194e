/*
 * Returns the first executable podman of the Homebrew and /usr/local paths, checked in that order,
 * or null.
 */
package com.intellij.docker.podman

import java.nio.file.Files
import java.nio.file.Path

private fun findMacOsPodman(): String? {
  return listOf("/opt/homebrew/bin/podman", "/usr/local/bin/podman")
    .firstNotNullOfOrNull { Path.of(it).takeIf(Files::isExecutable)?.toString() }
}
