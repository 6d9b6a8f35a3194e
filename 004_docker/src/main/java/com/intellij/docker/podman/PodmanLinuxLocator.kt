/*
 * Returns the first executable podman of two fixed Linux paths, checked in listed order, or null.
 */
package com.intellij.docker.podman

import java.nio.file.Files
import java.nio.file.Path

private fun findLinuxPodman(): String? {
  return listOf("/usr/local/bin/podman", "/usr/bin/podman")
    .firstNotNullOfOrNull { Path.of(it).takeIf(Files::isExecutable)?.toString() }
}
