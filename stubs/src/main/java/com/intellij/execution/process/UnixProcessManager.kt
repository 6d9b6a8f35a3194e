// Stand-in for the IDE platform's Unix signals, sent with the `kill` command.
package com.intellij.execution.process

object UnixProcessManager {
  const val SIGINT = 2
  const val SIGKILL = 9
  const val SIGTERM = 15

  /** Returns the exit code of `kill`, 0 when the signal was delivered. */
  @JvmStatic
  fun sendSignal(pid: Int, signal: Int): Int =
    ProcessBuilder("kill", "-$signal", pid.toString()).redirectErrorStream(true).start().waitFor()
}
