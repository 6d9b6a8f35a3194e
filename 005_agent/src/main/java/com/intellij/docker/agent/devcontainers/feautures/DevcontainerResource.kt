package com.intellij.docker.agent.devcontainers.feautures

/** A feature (or template) named in devcontainer.json: a local folder, a tarball url or an OCI reference. */
class DevcontainerResource(val ref: Ref) {
  /**
   * Only TARBALL downloads and LOCAL folders are resolved; OCI references fail in resolution.
   */
  enum class Kind { LOCAL, TARBALL, OCI }

  /** [namespace] and [id] as the kinds name them: `ghcr.io/org/features` and `go` for `ghcr.io/org/features/go:1`. */
  data class Ref(val raw: String, val kind: Kind, val namespace: String, val id: String, val version: String?)

  companion object {
    fun parse(raw: String): DevcontainerResource = DevcontainerResource(when {
      // The id is the last path segment, e.g. `./features/go/` gives `go`.
      raw.startsWith("./") || raw.startsWith("../") ->
        Ref(raw, Kind.LOCAL, "local", raw.trimEnd('/').substringAfterLast('/'), null)
      raw.startsWith("https://") || raw.startsWith("http://") -> {
        val path = raw.substringAfter("://")
        Ref(raw, Kind.TARBALL, path.substringBeforeLast('/'),
            path.substringAfterLast('/').removePrefix("devcontainer-feature-").removeSuffix(".tgz").removeSuffix(".tar.gz"), null)
      }
      else -> {
        // The version counts only if the part after the last `:` has no `/`. That way a registry
        // port, as in `host:5000/org/go`, is not read as a version.
        val version = raw.substringAfterLast(':', "").takeIf { it.isNotEmpty() && '/' !in it }
        // A digest after `@` is cut off without being recorded as a version.
        val name = if (version != null) raw.substringBeforeLast(':') else raw.substringBefore('@')
        Ref(raw, Kind.OCI, name.substringBeforeLast('/'), name.substringAfterLast('/'), version)
      }
    })
  }
}
