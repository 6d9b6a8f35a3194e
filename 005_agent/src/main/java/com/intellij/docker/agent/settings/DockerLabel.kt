package com.intellij.docker.agent.settings

/** A label put on a container. */
interface DockerLabel {
  val key: String
  val value: String
}

/**
 * Mutable with empty defaults, so it can be filled in field by field.
 */
data class DockerLabelImpl(override var key: String = "", override var value: String = "") : DockerLabel
