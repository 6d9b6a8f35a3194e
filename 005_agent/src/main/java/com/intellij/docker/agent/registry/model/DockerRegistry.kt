package com.intellij.docker.agent.registry.model

import com.intellij.docker.agent.util.HttpRequestExecutor
import java.net.URI
import java.util.UUID

/**
 * A registry as it is browsed: namespaces, their repositories and the repositories' tags, read over HTTP. Every
 * instance gets a fresh id, so a registry model built again after a refresh is told apart from the stale one.
 */
abstract class DockerRegistry(val addresses: Addresses, protected val executor: HttpRequestExecutor, protected val userdata: Userdata?) {
  val id: String = UUID.randomUUID().toString()

  data class Userdata(val username: String, val password: String)

  /** A registry host[:port] and the base URI its API is reached at; printed as the bare host[:port] of image references. */
  class Address(val address: String, val uri: URI) {
    override fun toString(): String = address

    companion object {
      /**
       * "host[:port]", optionally with a scheme and a path. Without a scheme, loopback hosts are reached by plain HTTP
       * (as the docker client treats them) and every other host by HTTPS.
       */
      fun parse(text: String): Address {
        // Trailing slashes are dropped, so "host:5000/" and "host:5000" give the same address.
        val trimmed = text.trim().trimEnd('/')
        val withScheme = when {
          trimmed.contains("://") -> trimmed
          // The host is the text before the first '/' and then before the last ':', so
          // "localhost:5000/x" is checked as "localhost".
          isLoopback(trimmed.substringBefore('/').substringBeforeLast(':')) -> "http://$trimmed"
          else -> "https://$trimmed"
        }
        val uri = URI(withScheme)
        return Address(uri.rawAuthority, URI(uri.scheme + "://" + uri.rawAuthority))
      }

      private fun isLoopback(host: String): Boolean = host == "localhost" || host.startsWith("127.") || host == "[::1]"
    }
  }

  class Addresses(val registryAddress: Address)

  class Namespace(val registry: DockerRegistry, val name: String) {
    /**
     * Ids nest: registry id, then ":namespace", "/repository" and ":tag", so ids from different
     * registry instances never collide.
     */
    val id: String = "${registry.id}:$name"
    /**
     * Top-level repositories belong to the namespace with the empty name, labelled "/".
     */
    val label: String = name.ifEmpty { "/" }

    suspend fun getRepositories(): List<Repository> = registry.listRepositories(this).map { Repository(this, it) }
    override fun toString(): String = name
  }

  class Repository(val namespace: Namespace, val name: String) {
    val id: String = "${namespace.id}/$name"

    suspend fun getTags(): List<Tag> = namespace.registry.listTags(this).map { Tag(this, it) }
    override fun toString(): String = name
  }

  class Tag(val repository: Repository, val name: String) {
    val id: String = "${repository.id}:$name"
    override fun toString(): String = name
  }

  abstract suspend fun getNamespaces(): List<Namespace>
  /**
   * Gives bare repository names within the namespace; the caller wraps them into Repository
   * objects.
   */
  protected abstract suspend fun listRepositories(namespace: Namespace): List<String>
  protected abstract suspend fun listTags(repository: Repository): List<String>

  /** Signs in with the given credentials; throws when the registry refuses them or can't be reached. */
  abstract suspend fun checkCredentials(userdata: Userdata)
}

/** Path of a namespace inside its registry ("" for the top level). */
fun getFullPath(namespace: DockerRegistry.Namespace): String = namespace.name

/** Path of a repository inside its registry: "namespace/name", or "name" at the top level. */
fun getFullPath(repository: DockerRegistry.Repository): String =
  listOf(getFullPath(repository.namespace), repository.name).filter { it.isNotEmpty() }.joinToString("/")
