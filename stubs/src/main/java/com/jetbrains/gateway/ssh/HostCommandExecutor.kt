// Stand-in for the connector's way of running commands on a host (the host information its deploy inputs carry).
package com.jetbrains.gateway.ssh

interface HostCommandExecutor {
  class Result(val exitCode: Int, val stdout: String, val stderr: String)

  suspend fun runCommand(vararg command: String): Result
}
