package com.intellij.docker.agent.settings

/** A legacy link to another container, seen under [alias] (its name when blank). */
interface DockerLink {
  val name: String
  val alias: String
}

/**
 * A blank alias is stored as given; nothing here puts the name in its place.
 */
data class DockerLinkImpl(override var name: String = "", override var alias: String = "") : DockerLink {
  /** A copy of [other]. */
  constructor(other: DockerLink) : this(other.name, other.alias)
}
