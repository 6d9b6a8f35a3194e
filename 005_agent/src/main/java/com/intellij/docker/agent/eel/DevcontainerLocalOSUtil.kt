/*
 * Finds the current user's numeric user and group IDs by running the `id` command on the IO
 * dispatcher and pulling both numbers out of its text output.
 */
package com.intellij.docker.agent.eel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val uidRegex = "uid=(\\d+)\\(([^)]+)\\)".toRegex()
private val gidRegex = "gid=(\\d+)\\(([^)]+)\\)".toRegex()

/**
 * Assumes the user is running on a Linux system.
 * Wouldn't work on Windows.
 */
internal suspend fun getOsUserID(): OsUserID? {
  val pb = ProcessBuilder("id")
  val output = withContext(Dispatchers.IO) {
    val buf = StringBuilder()
    val process = pb.start()
    // Lines are joined with no separator, which the parsing tolerates because the regexes only
    // look for the uid=N(name) and gid=N(name) patterns.
    process.inputReader().lines().forEach { buf.append(it) }
    buf.toString()
  }

  return parseOutput(output)
}

private fun parseOutput(output: String): OsUserID? {
  val uid = findIdInt(uidRegex, output)
  val gid = findIdInt(gidRegex, output)
  // Both IDs must parse, or the whole result is null.
  return if (uid == null || gid == null) {
    null
  }
  else {
    OsUserID(uid, gid)
  }
}

private fun findIdInt(regex: Regex, output: String): Int? {
  return regex.find(output)?.let {
    val id = it.groupValues[1]
    // For "uid=1000(dev) gid=1000(dev)", group 1 is "1000", which gives 1000. A value too large
    // for Int gives null.
    id.toIntOrNull()
  }
}
