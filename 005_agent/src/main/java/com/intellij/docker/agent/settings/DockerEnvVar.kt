package com.intellij.docker.agent.settings

/** An environment variable of a container or build argument. */
interface DockerEnvVar {
  val name: String
  val value: String
}

/**
 * Mutable properties with empty defaults; [from] splits only at the first '='.
 */
data class DockerEnvVarImpl(override var name: String = "", override var value: String = "") : DockerEnvVar {
  /** A copy of [other]. */
  constructor(other: DockerEnvVar) : this(other.name, other.value)

  companion object {
    /** "A=b=c" gives A → "b=c"; "A" gives A → "". */
    @JvmStatic
    fun from(text: String): DockerEnvVarImpl = DockerEnvVarImpl(text.substringBefore('='), text.substringAfter('=', ""))
  }
}
