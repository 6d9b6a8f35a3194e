package com.intellij.docker.agent.util

/** The terminal a local compose command runs in: console mode and its initial size. */
data class DockerComposeLocalPtyOptions(val consoleMode: Boolean, val initialColumns: Int, val initialRows: Int)
