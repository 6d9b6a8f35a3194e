package com.intellij.docker.agent.compose.beans

import com.intellij.docker.agent.util.Version

/** The `version` a compose file declares; files without one follow the compose specification. */
data class DockerComposeVersion(val version: Version) {
  /**
   * Compared by value, so an explicit version 999.999.999 also counts as the specification.
   */
  val isSpecification: Boolean get() = this == SPECIFICATION

  companion object {
    @JvmField
    val SPECIFICATION = DockerComposeVersion(Version(999, 999, 999))
  }
}
