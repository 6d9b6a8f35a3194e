package com.intellij.docker.agent.util

import java.nio.file.Files
import java.nio.file.Path

/** True for a folder without entries (or a path that is no folder). */
fun Path.isEmpty(): Boolean = !Files.isDirectory(this) || Files.list(this).use { it.findFirst().isEmpty }
