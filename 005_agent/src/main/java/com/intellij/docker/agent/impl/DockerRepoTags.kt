package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerRepoTag

private val INVALID_REPOSITORY_CHARS = Regex("[^a-z0-9._/-]")
private val INVALID_TAG_CHARS = Regex("[^A-Za-z0-9_.-]")

/**
 * The image reference the engine accepts closest to [imageName]: the repository lower-cased with other characters
 * turned into `-`, the tag limited to letters, digits, `_`, `.`, `-` (others turned into `_`, at most 128 long and not
 * starting with `.` or `-`); the domain and digest are kept.
 */
fun validDockerRepoTagFromString(imageName: String): DockerRepoTag {
  val parsed = DockerRepoTag.fromString(imageName.trim())
  // Example: "My_App/..Web" becomes "my_app/web", and an empty segment becomes "image", as in
  // "a//b" to "a/image/b".
  fun valid(path: String) = path.lowercase().replace(INVALID_REPOSITORY_CHARS, "-")
    .split('/').joinToString("/") { it.trim('.', '_', '-').ifEmpty { "image" } }
  val repository = valid(parsed.repository)
  // Example: "v1 beta!" becomes "v1_beta_" and "-x" becomes "x". A tag left empty is dropped.
  val tag = parsed.tag?.replace(INVALID_TAG_CHARS, "_")?.trimStart('.', '-')?.take(128)?.ifEmpty { null }
  // The namespace is cleaned like the repository; the domain and digest are kept as parsed.
  return DockerRepoTag(parsed.domain, repository, tag, parsed.namespace?.let(::valid)).also { it.digest = parsed.digest }
}
