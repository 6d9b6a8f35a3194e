package com.intellij.docker.agent.util

/** The short form (12 characters) of an engine object id, with any `sha256:` prefix dropped. */
class ShortId(id: String) {
  /**
   * Shorter ids stay whole. Two ids sharing these 12 characters are equal.
   */
  private val value: String = id.removePrefix("sha256:").take(12)

  override fun toString(): String = value
  override fun equals(other: Any?): Boolean = other is ShortId && other.value == value
  override fun hashCode(): Int = value.hashCode()
}
