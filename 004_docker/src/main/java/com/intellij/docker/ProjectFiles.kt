package com.intellij.docker

import com.intellij.openapi.project.Project
import java.io.File

/** The file at [path]: an absolute path as it is, a relative one against the project's base folder. */
fun resolveFile(project: Project, path: String): File {
  val file = File(path)
  if (file.isAbsolute) return file
  // With no base folder, the relative file is returned unchanged.
  val basePath = project.basePath ?: return file
  return File(basePath, path)
}
