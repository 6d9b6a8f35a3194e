package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import org.jetbrains.annotations.VisibleForTesting

/**
 * Encoder and decoder for Docker endpoint URLs.
 *
 * Docker endpoints use various URL schemas to specify connection methods:
 * - `unix:///var/run/docker.sock` - Unix domain socket
 * - `tcp://host:2375` - TCP connection
 * - `ssh://user@host` - SSH-based connection
 * - `npipe:////./pipe/docker_engine` - Windows named pipe
 * - `wsl://distro` - WSL (Windows Subsystem for Linux)
 * - `sshcfg://config-name` - SSH config-based connection with optional port
 *
 * This class simplifies these URLs by replacing schema prefixes with short markers and
 * converting filesystem-specific characters (`/`, `:`) to a tilde (`~`) representation while keeping
 * usernames and hostnames intact.
 *
 * ## Examples
 *
 * Unix socket:
 * ```
 * "unix:///var/run/docker.sock" -> "u~var~run~docker.sock"
 * ```
 *
 * TCP connection:
 * ```
 * "tcp://192.168.1.100:2375" -> "tcp~192.168.1.100~2375"
 * ```
 *
 * SSH connection with username:
 * ```
 * "ssh://user@example.com" -> "ssh~user@example.com"
 * "ssh://user@example.com:22" -> "ssh~user@example.com~22"
 * ```
 *
 * SSH with complex path:
 * ```
 * "ssh:///V;C:/Users/name;/Users/name;SSH:user:2222;C:/path;docker.exe;C:/path;false"
 * -> "ssh~~V;C~~Users~name;~Users~name;SSH~user~2222;C~~path;docker.exe;C~~path;false"
 * ```
 *
 * Windows named pipe:
 * ```
 * "npipe:////./pipe/docker_engine" -> "np~.~pipe~docker_engine"
 * ```
 *
 * WSL connection:
 * ```
 * "wsl://Ubuntu-20.04" -> "wsl~Ubuntu-20.04"
 * ```
 *
 * SSH config connection:
 * ```
 * "sshcfg://remoteserver:22" -> "sshcfg~remoteserver~22"
 * ```
 *
 * ## Escaping Strategy
 *
 * - Forward slashes (`/`) are replaced with `~`
 * - Colons (`:`) are replaced with `~`
 * - Literal tildes (`~`) in the input are escaped as `~~` to avoid conflicts with the delimiter
 * - Usernames and hostnames are preserved as-is (except for tilde escaping)
 *
 * ## Limitations and Special Cases
 *
 * **Unambiguous decoding limitation:**
 * The encoded format cannot be uniquely decoded in all cases because it can contain few consecutive `~~~...~`.
 * For example, `foo~~~bar` could be interpreted as `foo~` + `~~bar` or `foo~~` + `~bar`.
 * When a slash needs to be next to a colon, multiple `~` might occur,
 * but there is no way to uniquely decode such a sequence.
 * Colons and slashes also encode to the same `~`, so they cannot be told apart in general.
 *
 * **Special format for `ssh://` endpoints:**
 * Some SSH endpoints use a special format with explicit `:` separators.
 * Example: `ssh:///V;C:/Users/...;/Users/...;SSH:user:2222;C:/Users/...;docker.exe;C:/...;false`
 * This format cannot be fully decoded unambiguously using markers alone because the listed paths have no markers.
 * Instead, the decoder uses the position of the `@` symbol which usually delimits a username,
 * then treats the first colons before `@` and after `@` as separators to reconstruct the original format.
 * If there is no `@` symbol, the first colon is treated as a separator.
 *
 * **`tcp://` endpoints:**
 * The first `~` is restored as `:` (the port separator), all others as `/`.
 *
 * All other schemas restore every single `~` as `/`.
 */
@VisibleForTesting
object DockerEndpointEncoder {

  private const val UNIX_PREFIX = "unix://"
  private const val NPIPE_PREFIX = "npipe://"
  private const val TCP_PREFIX = "tcp://"
  private const val SSH_PREFIX = "ssh://"
  private const val WSL_PREFIX = "wsl://"
  private const val SSHCFG_PREFIX = "sshcfg://"

  /**
   * Every marker ends with `~` and none is a prefix of another, so decode's prefix checks cannot
   * pick the wrong schema. A new marker must keep this.
   */
  private const val UNIX_ENCODED = "u~"
  private const val NPIPE_ENCODED = "np~"
  private const val TCP_ENCODED = "tcp~"
  private const val SSH_ENCODED = "ssh~"
  private const val WSL_ENCODED = "wsl~"
  private const val SSHCFG_ENCODED = "sshcfg~"

  private const val ESCAPE_CHAR = '~'
  private const val ESCAPED_TILDE = "~~"

  /**
   * Encodes a Docker endpoint URL by replacing the schema prefix with a short marker and
   * filesystem-specific characters with tilde (~) representation.
   *
   * Forward slashes (`/`) and colons (`:`) are replaced with `~`,
   * literal tildes are escaped as `~~`.
   *
   * @param endpoint The Docker endpoint URL to encode
   * @return Encoded string with schema marker and special characters escaped
   * @throws IllegalArgumentException if the endpoint is empty or has an unknown schema prefix
   *
   * @see decode for the reverse operation
   * @see DockerEndpointEncoder for detailed documentation and examples
   */
  @VisibleForTesting
  fun encode(endpoint: String): String {
    // An empty string is reserved as the default-endpoint alias in decodeOrDefault. Encode never
    // returns an empty string, because every result starts with a non-empty marker.
    if (endpoint.isEmpty()) {
      throw IllegalArgumentException("Endpoint cannot be empty")
    }

    val encoded = when {
      endpoint.startsWith(UNIX_PREFIX) -> {
        val path = endpoint.removePrefix(UNIX_PREFIX).removePrefix("/")
        "$UNIX_ENCODED${escapePath(path)}"
      }
      endpoint.startsWith(NPIPE_PREFIX) -> {
        val path = endpoint.removePrefix(NPIPE_PREFIX).removePrefix("//")
        "$NPIPE_ENCODED${escapePath(path)}"
      }
      endpoint.startsWith(TCP_PREFIX) -> {
        val path = endpoint.removePrefix(TCP_PREFIX)
        "$TCP_ENCODED${escapePath(path)}"
      }
      endpoint.startsWith(SSH_PREFIX) -> {
        val path = endpoint.removePrefix(SSH_PREFIX)
        "$SSH_ENCODED${escapePath(path)}"
      }
      endpoint.startsWith(WSL_PREFIX) -> {
        val path = endpoint.removePrefix(WSL_PREFIX)
        "$WSL_ENCODED${escapePath(path)}"
      }
      endpoint.startsWith(SSHCFG_PREFIX) -> {
        val path = endpoint.removePrefix(SSHCFG_PREFIX)
        "$SSHCFG_ENCODED${escapePath(path)}"
      }
      else -> {
        // The error message lists every supported prefix; keep it in step when adding a schema.
        throw IllegalArgumentException("Unknown Docker endpoint schema: $endpoint. Supported schemas: $UNIX_PREFIX, $NPIPE_PREFIX, $TCP_PREFIX, $SSH_PREFIX, $WSL_PREFIX, $SSHCFG_PREFIX")
      }
    }

    return encoded
  }

  /**
   * Decodes an encoded Docker endpoint string back to the original URL format.
   *
   * Restores the schema prefix (e.g., `unix://`, `npipe://`) and converts
   * tilde-escaped characters back to forward slashes, colons, and literal tildes.
   *
   * @param encoded The encoded Docker endpoint string to decode
   * @return Decoded Docker endpoint URL
   * @throws IllegalArgumentException if the encoded string is empty or has an unknown prefix
   *
   * @see encode for the reverse operation
   * @see DockerEndpointEncoder for detailed documentation and examples
   */
  @VisibleForTesting
  fun decode(encoded: String): String {
    if (encoded.isEmpty()) {
      throw IllegalArgumentException("Encoded endpoint cannot be empty")
    }

    // The third value is the part encode stripped after the schema prefix, so decode can put it
    // back.
    val (schemaPrefix, remainder, pathPrefix) = when {
      encoded.startsWith(UNIX_ENCODED) -> {
        Triple(UNIX_PREFIX, encoded.removePrefix(UNIX_ENCODED), "/")
      }
      encoded.startsWith(NPIPE_ENCODED) -> {
        Triple(NPIPE_PREFIX, encoded.removePrefix(NPIPE_ENCODED), "//")
      }
      encoded.startsWith(TCP_ENCODED) -> {
        Triple(TCP_PREFIX, encoded.removePrefix(TCP_ENCODED), "")
      }
      encoded.startsWith(SSH_ENCODED) -> {
        Triple(SSH_PREFIX, encoded.removePrefix(SSH_ENCODED), "")
      }
      encoded.startsWith(WSL_ENCODED) -> {
        Triple(WSL_PREFIX, encoded.removePrefix(WSL_ENCODED), "")
      }
      encoded.startsWith(SSHCFG_ENCODED) -> {
        Triple(SSHCFG_PREFIX, encoded.removePrefix(SSHCFG_ENCODED), "")
      }
      else -> {
        throw IllegalArgumentException("Unknown encoded Docker endpoint: $encoded. Expected prefixes: $UNIX_ENCODED, $NPIPE_ENCODED, $TCP_ENCODED, $SSH_ENCODED, $WSL_ENCODED, $SSHCFG_ENCODED")
      }
    }

    // SSH and TCP endpoints restore some separators as colons
    val decodedPath = if (schemaPrefix == SSH_PREFIX || schemaPrefix == TCP_PREFIX) {
      // The schema is passed on so that TCP ignores any `@`, which only has a meaning for SSH.
      unescapePathSsh(remainder, schemaPrefix)
    } else {
      unescapePath(remainder)
    }

    // Rebuilds the URL as schema prefix, then the stripped slashes, then the decoded path.
    return "$schemaPrefix$pathPrefix$decodedPath"
  }

  /** Gets the full URL for the default Docker endpoint. */
  fun getDefaultEndpoint(): String = DockerCloudConfiguration.DEFAULT_CONNECTION_INFO.apiUrl.orEmpty()

  /** Gets the encoded alias for the default Docker endpoint. */
  fun getDefaultEndpointAlias(): String = ""

  /** Checks if the given endpoint is the default Docker endpoint. */
  fun isDefaultEndpoint(endpoint: String): Boolean = endpoint == getDefaultEndpoint()

  /** Encodes an endpoint, returning the alias if it's the default endpoint. */
  fun encodeOrAlias(endpoint: String): String = if (isDefaultEndpoint(endpoint)) getDefaultEndpointAlias() else encode(endpoint)

  /** Decodes an endpoint alias, returning the default endpoint if the alias is empty. */
  fun decodeOrDefault(encoded: String): String = if (encoded.isEmpty()) getDefaultEndpoint() else decode(encoded)

  /**
   * Escape a path by replacing filesystem-specific characters with tilde (~).
   *
   * Characters escaped:
   * - `/` (forward slash) → `~`
   * - `:` (colon) → `~`
   * - `~` (literal tilde) → `~~`
   *
   * Examples:
   * - "/var/run/docker.sock" → "~var~run~docker.sock"
   * - "192.168.1.100:2375" → "192.168.1.100~2375"
   * - "/user@host:22" → "~user@host~22"
   */
  private fun escapePath(path: String): String = buildString {
    // A literal `~` is doubled, so it can sit next to a separator `~` and form runs such as "~~~"
    // that decode reads greedily.
    for (char in path) {
      when (char) {
        '/' -> append(ESCAPE_CHAR)
        ':' -> append(ESCAPE_CHAR)
        ESCAPE_CHAR -> append(ESCAPED_TILDE)
        else -> append(char)
      }
    }
  }

  /**
   * Unescape a path by converting tilde representations back to filesystem-specific characters.
   *
   * Restores:
   * - `~` (single, unescaped) → `/`
   * - `~~` (escaped) → `~`
   *
   * Note: Colons (`:`) are restored as `/` since they cannot be distinguished
   * from slashes in the encoded form.
   *
   * Example:
   * - "~var~run~docker.sock" → "/var/run/docker.sock"
   *
   * @param escaped The escaped path to unescape
   * @return The unescaped path
   */
  private fun unescapePath(escaped: String): String = buildString {
    var i = 0
    while (i < escaped.length) {
      when {
        // The pair is checked first and read left to right, so "a~~~b" decodes to "a~/b". An input
        // of "a/~b" also encodes to "a~~~b", so it does not round-trip.
        escaped[i] == ESCAPE_CHAR && i + 1 < escaped.length && escaped[i + 1] == ESCAPE_CHAR -> {
          // Double tilde → single literal tilde
          append(ESCAPE_CHAR)
          i += 2
        }
        // Every single `~` becomes `/` here, so a colon in a unix, npipe, wsl or sshcfg path comes
        // back as `/`.
        escaped[i] == ESCAPE_CHAR -> {
          // Single tilde (not escaped) → forward slash
          append('/')
          i++
        }
        else -> {
          // Regular character
          append(escaped[i])
          i++
        }
      }
    }
  }

  /**
   * Special unescape for SSH and TCP paths, which use `:` as a separator.
   *
   * Example: `ssh://user@host:port` is encoded as `ssh~user@host~port`.
   * After encoding, both `:` and `/` become `~`, so we can't
   * tell which `~` should be `:` vs `/`.
   *
   * Simple rule:
   * - For SSH, use the position of `@` to determine context
   * - If there's no `@` (always the case for TCP), only the first `~` is restored as `:`
   * - If there IS `@` (username present):
   *   * Restore the first `~` before `@` as `:`
   *   * Restore the first `~` after `@` as `:` (the port separator)
   * - All other `~` become `/`
   */
  private fun unescapePathSsh(escaped: String, schemaPrefix: String): String {
    return buildString {
      // The first flag covers the `~` with no `@` or before the `@`, and the second covers the `~`
      // after it. Each turns exactly one `~` into `:`.
      var foundFirstColon = false
      var foundSecondColon = false

      // Find @ position if it exists
      val atPos = if (schemaPrefix == SSH_PREFIX) {
        // Escaping leaves `@` unchanged, so its position still splits the text the same way it did
        // in the input. Only the first `@` counts.
        escaped.indexOf('@')
      } else {
        -1
      }

      var i = 0
      while (i < escaped.length) {
        when {
          escaped[i] == ESCAPE_CHAR && i + 1 < escaped.length && escaped[i + 1] == ESCAPE_CHAR -> {
            // Double tilde → single literal tilde
            append(ESCAPE_CHAR)
            i += 2
          }
          escaped[i] == ESCAPE_CHAR -> {
            // Single tilde - decide if it's a port separator or path separator
            when {
              atPos < 0 -> {
                // No @ found - only the first separator is treated as :
                if (!foundFirstColon) {
                  foundFirstColon = true
                  append(':')
                } else {
                  append('/')
                }
              }
              // In "user~x@host", the `~` before `@` becomes `:`, giving "user:x@host".
              i < atPos -> {
                // Before @ - first one is restored as :
                if (!foundFirstColon) {
                  foundFirstColon = true
                  append(':')
                } else {
                  append('/')
                }
              }
              atPos <= i -> {
                // After @ - first one is the port separator
                if (!foundSecondColon) {
                  foundSecondColon = true
                  append(':')
                } else {
                  append('/')
                }
              }
            }
            // Advances by one for every single-tilde branch, including the ones that append `/`.
            i++
          }
          else -> {
            // Regular character
            append(escaped[i])
            i++
          }
        }
      }
    }
  }
}
