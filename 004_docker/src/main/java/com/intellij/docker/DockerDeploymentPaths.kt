package com.intellij.docker

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

/** Image tags typed as one string, separated by commas, semicolons or white space. */
fun splitTags(allTagsJoined: String?): Array<String> =
  allTagsJoined.orEmpty().split(',', ';', ' ', '\t', '\n').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()

/** A path typed in a configuration: absolute as it is, relative to the project folder otherwise. */
fun resolvePath(project: Project, path: String?): Path? = runCatching {
  // A null path gives null; runCatching also turns a path the platform rejects into null.
  val typed = Path.of(path ?: return null)
  // A relative path with no project folder gives null.
  if (typed.isAbsolute) typed else project.basePath?.let { Path.of(it).resolve(typed) }
}.getOrNull()

/** The configuration's source file (Dockerfile or compose file), resolved like [resolvePath]. */
fun getSourceFile(project: Project, config: DockerDeploymentConfiguration): File? =
  config.sourceFilePath?.takeIf { it.isNotBlank() }?.let { resolvePath(project, it) }?.toFile()

/** Stores compose files in a configuration: the first as its source file, the rest as secondary files. */
fun setManySourceFiles(project: Project, config: DockerDeploymentConfiguration, files: List<File>) {
  // A file that getPathToStore gives no path for is stored by its own path.
  val paths = files.map { getPathToStore(project, it) ?: it.path }
  // An empty list clears the source file and leaves no secondary files.
  config.sourceFilePath = paths.firstOrNull()
  config.secondarySourceFiles = paths.drop(1)
}
