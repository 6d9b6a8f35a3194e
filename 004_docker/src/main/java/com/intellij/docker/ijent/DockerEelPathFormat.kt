/*
 * Converts between path strings rooted inside a container and structured PathRepresentation
 * values, in three formats that differ in prefix and in whether an endpoint is carried. detect
 * picks the format whose prefix the path starts with. parse splits a path into prefix, a
 * 12-character alphanumeric container ID, an optional encoded endpoint after '@' and an inner
 * path. buildRootPath goes the other way, and PathRepresentation.toString rebuilds the string.
 * Standard and Devcontainer require an endpoint, while Obsolete rejects one.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.util.ShortId
import com.intellij.docker.utils.substringAfterPrefix
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import kotlin.jvm.JvmInline

@ApiStatus.Internal
sealed interface DockerEelPathFormat {
  /**
   * Differs by OS. None of the six prefix strings starts with another, so at most one format
   * matches a given path.
   */
  val pathPrefix: String

  /**
   * Produces a root with an empty innerPath, so its toString equals its stringRoot.
   */
  fun buildRootPath(containerIdentifier: ContainerIdentifier, endpoint: String?): PathRepresentation

  /**
   * Returns null instead of throwing when the path has the wrong prefix, the ID is malformed, or a
   * required endpoint is missing.
   */
  fun parse(path: String): PathRepresentation?

  fun matches(path: String): Boolean

  class Standard @VisibleForTesting constructor(private val isWindows: Boolean) : DockerEelPathFormat {
    constructor() : this(IS_WINDOWS)

    override val pathPrefix: String
      get() = if (isWindows) "//docker.ij/" else "/\$docker.ij/"

    override fun matches(path: String): Boolean = path.startsWith(pathPrefix)

    override fun buildRootPath(
      containerIdentifier: ContainerIdentifier,
      endpoint: String?,
    ): PathRepresentation {
      // Throws IllegalStateException for a null endpoint.
      check(endpoint != null) { "Endpoint is required for Standard format" }
      val encodedEndpoint = DockerEndpointEncoder.encodeOrAlias(endpoint)
      return PathRepresentation(
        prefix = pathPrefix,
        containerIdentifier = containerIdentifier,
        encodedEndpoint = encodedEndpoint,
        innerPath = ""
      )
    }

    override fun parse(path: String): PathRepresentation? {
      if (!matches(path)) return null

      return parseWithEndpoint(path, pathPrefix) { ContainerIdentifier.Id(it) }
    }
  }

  class Devcontainer @VisibleForTesting constructor(private val isWindows: Boolean) : DockerEelPathFormat {
    constructor() : this(IS_WINDOWS)

    override val pathPrefix: String
      get() = if (isWindows) "//devcontainer.ij/" else "/\$devcontainer.ij/"

    override fun matches(path: String): Boolean = path.startsWith(pathPrefix)

    override fun buildRootPath(
      containerIdentifier: ContainerIdentifier,
      endpoint: String?,
    ): PathRepresentation {
      check(endpoint != null) { "Endpoint is required for Devcontainer format" }
      val encodedEndpoint = DockerEndpointEncoder.encodeOrAlias(endpoint)
      return PathRepresentation(
        prefix = pathPrefix,
        containerIdentifier = containerIdentifier,
        encodedEndpoint = encodedEndpoint,
        innerPath = ""
      )
    }

    override fun parse(path: String): PathRepresentation? {
      if (!matches(path)) return null

      return parseWithEndpoint(path, pathPrefix) { ContainerIdentifier.DevcontainerId(it) }
    }
  }

  /**
   * Carries no endpoint. The ID follows the prefix directly, for example
   * "/docker-abc123def456/etc" on Unix.
   */
  class Obsolete @VisibleForTesting constructor(private val isWindows: Boolean) : DockerEelPathFormat {
    constructor() : this(IS_WINDOWS)

    override val pathPrefix: String
      get() = if (isWindows) "//docker/" else "/docker-"

    override fun matches(path: String): Boolean = path.startsWith(pathPrefix)

    override fun buildRootPath(containerIdentifier: ContainerIdentifier, endpoint: String?): PathRepresentation {
      // Throws IllegalStateException for any non-null endpoint.
      if (endpoint != null) error("Endpoint is not supported for Obsolete format")
      return PathRepresentation(
        prefix = pathPrefix,
        containerIdentifier = containerIdentifier,
        encodedEndpoint = null,
        innerPath = ""
      )
    }

    override fun parse(path: String): PathRepresentation? {
      // The character set of the segment is not checked here, so an ID that is 12 characters long
      // but not alphanumeric is rejected by the Id constructor and parse() returns null.
      val containerIdString = extractContainerIdentifier(path) ?: return null

      val containerIdentifier: ContainerIdentifier = try {
        ContainerIdentifier.Id(containerIdString)
      } catch (_: IllegalArgumentException) {
        return null
      }

      // For "/docker-abc123def456/etc" this yields "/etc", and for the bare root it yields "".
      val innerPath = path.substringAfter(pathPrefix + containerIdString, "")

      return PathRepresentation(
        prefix = pathPrefix,
        containerIdentifier = containerIdentifier,
        encodedEndpoint = null,
        innerPath = innerPath
      )
    }

    /**
     * Takes the segment up to the first '/' after the prefix. It yields null when the prefix is
     * absent or the segment is not exactly 12 characters.
     */
    private fun extractContainerIdentifier(path: String): String? {
      return path
        .substringAfterPrefix(pathPrefix)
        ?.substringBefore("/")
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { it.length == 12 }
    }
  }

  sealed interface ContainerIdentifier {
    val value: String

    @JvmInline
    value class Id(override val value: String) : ContainerIdentifier {
      constructor(id: ShortId) : this(id.toString())

      /**
       * Any failed check throws IllegalArgumentException, which the parse paths catch and turn
       * into null.
       */
      init {
        require(value.isNotEmpty()) { "Container ID cannot be empty" }
        require(value.length == 12) { "Container ID must be 12 characters: $value" }
        require(value.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }) {
          "Container ID must contain only ASCII alphanumeric characters: $value"
        }
      }

      override fun toString(): String = value
    }

    @JvmInline
    value class DevcontainerId(override val value: String) : ContainerIdentifier {
      constructor(id: ShortId) : this(id.toString())

      init {
        require(value.isNotEmpty()) { "DevContainer ID cannot be empty" }
        require(value.length == 12) { "DevContainer ID must be 12 characters: $value" }
        require(value.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }) {
          "DevContainer ID must contain only ASCII alphanumeric characters: $value"
        }
      }

      override fun toString(): String = value
    }
  }

  /**
   * The internal constructor, with this annotation, keeps copy() internal too, so instances come
   * only from parse and buildRootPath.
   */
  @ConsistentCopyVisibility
  data class PathRepresentation internal constructor(
    val prefix: String,
    val containerIdentifier: ContainerIdentifier,
    private val encodedEndpoint: String?,
    val innerPath: String,
  ) {
    /**
     * Decoded once at construction. The still-encoded form is used only to build stringRoot.
     */
    val endpoint: String? = encodedEndpoint?.let { DockerEndpointEncoder.decodeOrDefault(it) }

    /**
     * For example, prefix "/\$docker.ij/", ID "abc123def456" and encoded endpoint "ep" give
     * "/\$docker.ij/abc123def456@ep".
     */
    val stringRoot: String = if (encodedEndpoint != null) {
      "$prefix$containerIdentifier@$encodedEndpoint"
    } else {
      "$prefix$containerIdentifier"
    }

    /**
     * innerPath is either empty or starts with '/', so concatenation needs no separator.
     */
    override fun toString(): String = stringRoot + innerPath
  }

  companion object {
    @VisibleForTesting
    fun detect(path: String, isWindows: Boolean): DockerEelPathFormat? {
      val formats = arrayOf(
        Standard(isWindows),
        Devcontainer(isWindows),
        Obsolete(isWindows)
      )

      return formats.asSequence().firstOrNull { it.matches(path) }
    }

    fun detect(path: String): DockerEelPathFormat? = detect(path, IS_WINDOWS)

    /**
     * Infers Windows from the platform file separator. The no-argument constructors and
     * detect(path) use it.
     */
    private val IS_WINDOWS: Boolean = File.separatorChar == '\\'

    /**
     * Returns (containerId, encodedEndpoint, innerPath). Both endpoint and innerPath may be null,
     * and the result is null only when the ID part is empty.
     */
    internal fun parsePathSuffix(afterPrefix: String): Triple<String, String?, String?>? {
      val atIndex = afterPrefix.indexOf('@')

      // Without '@': "abc123def456/x" gives ("abc123def456", null, "/x"), and "abc123def456" gives
      // ("abc123def456", null, null).
      if (atIndex == -1) {
        val slashIndex = afterPrefix.indexOf('/')
        val containerIdStr = if (slashIndex == -1) afterPrefix else afterPrefix.substring(0, slashIndex)
        if (containerIdStr.isEmpty()) return null
        val innerPath = if (slashIndex == -1) null else afterPrefix.substring(slashIndex)
        return Triple(containerIdStr, null, innerPath)
      }

      // With '@': "abc123def456@ep/usr" gives ("abc123def456", "ep", "/usr"). An empty endpoint,
      // as in "id@/x", is returned as "" rather than null.
      val containerIdStr = afterPrefix.substring(0, atIndex)
      if (containerIdStr.isEmpty()) return null

      // The inner path is measured from the first '/' after the '@', so it keeps its leading
      // slash.
      val remainder = afterPrefix.substring(atIndex + 1)
      val slashIndex = remainder.indexOf('/')

      val encodedEndpoint = if (slashIndex == -1) remainder else remainder.substring(0, slashIndex)
      val innerPath = if (slashIndex == -1) null else remainder.substring(slashIndex)

      return Triple(containerIdStr, encodedEndpoint, innerPath)
    }

    private fun parseWithEndpoint(
      path: String,
      pathPrefix: String,
      createIdentifier: (String) -> ContainerIdentifier,
    ): PathRepresentation? {
      val afterPrefix = path.substringAfterPrefix(pathPrefix) ?: return null

      val (containerIdStr, encodedEndpoint, innerPath) = parsePathSuffix(afterPrefix) ?: return null

      // Standard and Devcontainer paths must name an endpoint, so a path without '@' is rejected
      // here.
      if (encodedEndpoint == null) return null

      // The factory chooses Id or DevcontainerId. Validation failures in its init block become a
      // null result.
      val identifier = try {
        createIdentifier(containerIdStr)
      } catch (e: IllegalArgumentException) {
        return null
      }

      return PathRepresentation(
        prefix = pathPrefix,
        containerIdentifier = identifier,
        encodedEndpoint = encodedEndpoint,
        innerPath = innerPath.orEmpty()
      )
    }
  }
}
