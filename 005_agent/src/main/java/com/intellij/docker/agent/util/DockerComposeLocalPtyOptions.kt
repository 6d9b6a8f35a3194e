package com.intellij.docker.agent.util

/** The terminal a local compose command runs in: console mode and its initial size. */
data class DockerComposeLocalPtyOptions(val consoleMode: Boolean, val initialColumns: Int, val initialRows: Int)

/** A terminal of the given size in console mode, for a compose command run with a PTY. */
fun defaultDockerComposePtyOptions(initialColumns: Int, initialRows: Int): DockerComposeLocalPtyOptions =
  DockerComposeLocalPtyOptions(consoleMode = true, initialColumns = initialColumns, initialRows = initialRows)
