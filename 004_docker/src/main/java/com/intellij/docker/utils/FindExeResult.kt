package com.intellij.docker.utils

/** Outcome of an executable lookup: found by a locate command or PATH, or a guessed fallback path. */
sealed class FindExeResult {
  /**
   * Both outcomes carry a path; a Fallback's path was guessed, not located.
   */
  abstract val path: String

  data class Found(override val path: String) : FindExeResult()
  data class Fallback(override val path: String) : FindExeResult()
}
