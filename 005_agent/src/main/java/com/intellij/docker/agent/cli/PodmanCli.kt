/*
 * Wraps podman subcommands behind suspend calls: listing machines and connections under 30-second
 * timeouts, running an ssh command in a machine, and reading the server version, JSON info and
 * rootless mode. Output lines from run are joined with newlines before they are parsed.
 */
package com.intellij.docker.agent.cli

import com.intellij.docker.agent.cli.podman.PodmanCliOutput
import com.intellij.docker.agent.cli.podman.PodmanInfo
import com.intellij.docker.agent.cli.podman.PodmanMachine
import com.intellij.docker.agent.cli.podman.PodmanSystemConnection
import com.intellij.docker.agent.cli.podman.podmanRootless
import com.intellij.docker.agent.util.Version
import kotlinx.coroutines.withTimeout

interface PodmanCli : Cli {
  suspend fun listMachines(): List<PodmanMachine>? {
    return withTimeout(30_000, PodmanCliListMachinesClosure2(this))
  }

  suspend fun listConnections(): List<PodmanSystemConnection>? {
    return withTimeout(30_000, PodmanCliListConnectionsClosure2(this))
  }

  suspend fun ssh(podmanMachineName: String, command: List<String>): Process? {
    // The command line becomes machine ssh, then the machine name, then the given arguments.
    return execAsync(listOf("machine", "ssh", podmanMachineName) + command).process
  }

  suspend fun version(): Version? {
    return run("version", "--format", "{{.Server.Version}}") {
      val rawVersion = it.joinToString("\n").trim()
      // A version string that cannot be parsed raises an error instead of returning null.
      Version.from(rawVersion) ?: error("Cannot get version from ${rawVersion}")
    }
  }

  suspend fun info(): PodmanInfo? {
    return run("info", "--format=json") { PodmanCliOutput.decodePodmanInfo(it.joinToString("\n")) }
  }

  suspend fun rootless(): Boolean? {
    return podmanRootless()
  }

}
