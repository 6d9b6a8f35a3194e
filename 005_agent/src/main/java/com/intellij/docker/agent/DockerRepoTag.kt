package com.intellij.docker.agent

/**
 * An image reference split into registry domain, repository and tag, e.g.
 * "127.0.0.1:5000/team/app:1.0" gives domain "127.0.0.1:5000", repository "team/app", tag "1.0".
 */
data class DockerRepoTag(val domain: String?, val repository: String, val tag: String?) {
  /** The `@sha256:...` part of the reference, if it had one. */
  var digest: String? = null

  /** The reference as the engine takes it: domain, repository, tag and digest. */
  val fullyQualifiedReference: String get() = toString() + (digest?.let { "@$it" } ?: "")

  val qualifiedRepository: String get() = if (domain == null) repository else "$domain/$repository"

  fun toAgentRepositoryConfig(): DockerAgentRepositoryConfig = DockerAgentRepositoryConfig(qualifiedRepository, tag)

  override fun toString(): String = qualifiedRepository + (tag?.let { ":$it" } ?: "")

  companion object {
    @JvmStatic
    fun fromString(imageName: String): DockerRepoTag {
      val withoutDigest = imageName.substringBefore('@')
      val slash = withoutDigest.indexOf('/')
      val first = if (slash < 0) "" else withoutDigest.substring(0, slash)
      // Like the docker CLI: the first part is a registry only if it has a '.' or ':' or is localhost.
      val hasDomain = slash >= 0 && (first.contains('.') || first.contains(':') || first == "localhost")
      val domain = if (hasDomain) first else null
      val rest = if (hasDomain) withoutDigest.substring(slash + 1) else withoutDigest
      val colon = rest.lastIndexOf(':')
      return (if (colon >= 0) DockerRepoTag(domain, rest.substring(0, colon), rest.substring(colon + 1))
      else DockerRepoTag(domain, rest, null)).also { it.digest = imageName.substringAfter('@', "").ifEmpty { null } }
    }
  }
}
