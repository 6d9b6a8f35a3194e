package com.intellij.docker.agent

/**
 * An image reference split into registry domain, namespace, repository and tag, e.g.
 * "127.0.0.1:5000/team/app:1.0" gives domain "127.0.0.1:5000", namespace "team", repository "app", tag "1.0".
 */
data class DockerRepoTag(var domain: String?, val repository: String, var tag: String?, var namespace: String? = null) {
  /** The `@sha256:...` part of the reference, if it had one. */
  var digest: String? = null

  /** The platform (`os/arch`) to pull, if one is asked for. */
  var platform: String? = null

  /** The reference as the engine takes it: domain, repository, tag and digest. */
  val fullyQualifiedReference: String get() = toString() + (digest?.let { "@$it" } ?: "")

  val qualifiedRepository: String get() = listOfNotNull(domain, namespace, repository).joinToString("/")

  /** The tag, `latest` when the reference has none. */
  val tagNotNull: String get() = tag ?: DEFAULT_TAG

  fun hasCustomTag(): Boolean = tag != null

  /** Whether the engine accepts this reference: lower-case path components, a valid tag and digest. */
  fun isValidReferenceFormat(): Boolean =
    (domain == null || DOMAIN.matches(domain!!)) &&
    listOfNotNull(namespace, repository).flatMap { it.split('/') }.all { PATH_COMPONENT.matches(it) } &&
    (tag == null || TAG.matches(tag!!)) &&
    (digest == null || DIGEST.matches(digest!!))

  /** Whether this reference lies in the registry at [address] (protocol ignored) and, if given, [username]'s namespace. */
  fun isOwnedBy(address: String?, username: String?): Boolean {
    val host = address?.substringAfter("://")?.trimEnd('/') ?: return false
    return domain == host && (username.isNullOrEmpty() || namespace == username || namespace?.startsWith("$username/") == true)
  }

  fun toAgentRepositoryConfig(): DockerAgentRepositoryConfig = object : DockerAgentRepositoryConfig by DockerAgentRepositoryConfig(qualifiedRepository, tag) {
    override val digest: String? = this@DockerRepoTag.digest
    override val platform: String? = this@DockerRepoTag.platform
  }

  override fun toString(): String = qualifiedRepository + (tag?.let { ":$it" } ?: "")

  companion object {
    private const val DEFAULT_TAG = "latest"
    private val DOMAIN = Regex("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:[0-9]+)?")
    private val PATH_COMPONENT = Regex("[a-z0-9]+((\\.|_|__|-+)[a-z0-9]+)*")
    private val TAG = Regex("[\\w][\\w.-]{0,127}")
    private val DIGEST = Regex("[A-Za-z][A-Za-z0-9]*([-_+.][A-Za-z][A-Za-z0-9]*)*:[0-9a-fA-F]{32,}")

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
      val path = if (colon >= 0) rest.substring(0, colon) else rest
      val tag = if (colon >= 0) rest.substring(colon + 1) else null
      // Everything before the last '/' of the path is the namespace, e.g. "team" in "team/app".
      val namespace = path.substringBeforeLast('/', "").ifEmpty { null }
      return DockerRepoTag(domain, path.substringAfterLast('/'), tag, namespace)
        .also { it.digest = imageName.substringAfter('@', "").ifEmpty { null } }
    }
  }
}
