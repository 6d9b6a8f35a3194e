/*
 * Converts eel paths to NIO paths, and NIO paths to the string form given by the facade chosen for
 * them.
 */
@file:JvmName("DockerEelKt")

package com.intellij.docker.agent.eel

import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.platform.eel.path.EelPath
import java.nio.file.Path

fun EelPath.toNioPath(): Path {
  if (descriptor is EelPathBoundDescriptor) {
    // A root-bound descriptor resolves the path text under its root. Any other descriptor treats
    // the text as a local path.
    return (descriptor as EelPathBoundDescriptor).rootPath.resolve(toString())
  }
  else {
    return Path.of(toString())
  }
}

suspend fun Path.toBuildEnvPath(): String {
  // The facade is looked up from this path again on each call.
  return DockerEel.getFacade(this).toBuildEnvPath(toString())
}
