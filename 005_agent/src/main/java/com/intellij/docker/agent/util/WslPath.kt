package com.intellij.docker.agent.util

/** A path inside a WSL distribution as Windows names it: `\\wsl$\<distribution>\<path>` or `\\wsl.localhost\...`. */
data class WslPath(val distribution: String, val linuxPath: String) {
  companion object {
    /**
     * Either slash kind is accepted, and matching ignores case.
     */
    private val UNC = Regex("""^[\\/]{2}wsl(?:\$|\.localhost)[\\/]([^\\/]+)(.*)$""", RegexOption.IGNORE_CASE)

    /** Null when [path] is not inside a distribution. */
    fun from(path: String): WslPath? = UNC.find(path)?.let {
      WslPath(it.groupValues[1], it.groupValues[2].replace('\\', '/').ifEmpty { "/" })
    }
  }
}
