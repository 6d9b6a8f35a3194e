/*
 * Returns the one fixed Windows podman.exe path if that file exists, otherwise null.
 */
package com.intellij.docker.podman

import java.nio.file.Files
import java.nio.file.Path

private fun findWindowsPodman(): String? {
  // Only existence is checked here, unlike the executable check on the other platforms.
  return listOf("C:\\Program Files\\RedHat\\Podman\\podman.exe")
    .firstNotNullOfOrNull { Path.of(it).takeIf(Files::exists)?.toString() }
}
