package com.intellij.docker

import com.intellij.openapi.project.Project
import java.io.File

/** The file's path relative to the project's folder, or null when the file is outside it. */
fun getPathToStore(project: Project, file: File): String? {
  val base = project.basePath?.let { File(it).absoluteFile.toPath().normalize() } ?: return null
  val path = file.absoluteFile.toPath().normalize()
  // startsWith compares whole path parts, so "/proj2" is not inside "/proj". Normalizing first
  // removes "..".
  return if (path.startsWith(base)) base.relativize(path).toString() else null
}
