/*
 * Pairs a numeric user id and group id, compared by value.
 */
package com.intellij.docker.agent.eel

data class OsUserID(
  val uid: Int,
  val gid: Int,
)
