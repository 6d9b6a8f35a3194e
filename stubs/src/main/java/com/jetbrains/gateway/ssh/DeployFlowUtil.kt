// Stand-in for the connector's deploy flow. Its worker is not deployed here: the stand-in worker runs plain shell commands
// through the host's command executor. No backend or thin client is started here: the deploy cycle hands back a handle.
package com.jetbrains.gateway.ssh

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.rd.util.lifetime.Lifetime

object DeployFlowUtil {
  enum class ChecksConfig { NO_CHECKS }

  fun checkHostAndDeployWorker(progress: ProgressIndicator, context: HostDeployContext<*>, checks: ChecksConfig): HighLevelHostAccessor? {
    val executor = (context.deployData as? HostDeployInputs.WithHostInfo)?.hostInfo as? HostCommandExecutor ?: return null
    return ShellWorker(executor)
  }

  private class ShellWorker(private val executor: HostCommandExecutor) : HighLevelHostAccessor {
    override val fileAccessor: HostFileAccessor get() = throw UnsupportedOperationException("The connector's file transfer is not part of this host")

    /** A tool the host lacks is taken from its busybox, as in minimal images. */
    private suspend fun run(vararg command: String): String {
      val result = executor.runCommand(*command).takeUnless { "executable file not found" in it.stderr + it.stdout }
                   ?: executor.runCommand("busybox", *command)
      check(result.exitCode == 0) { "${command.joinToString(" ")}: ${result.stderr.ifBlank { result.stdout }}" }
      return result.stdout
    }

    override suspend fun guessOs(): DeployTargetOS = when (run("uname", "-s").trim()) {
      "Darwin" -> DeployTargetOS.MACOS
      "Linux" -> DeployTargetOS.LINUX
      else -> DeployTargetOS.WINDOWS
    }

    /** `df -k`: the available kilobytes are the fourth column of the last line. */
    override suspend fun getAvailableSpace(path: ShellArgument.RemotePath): Long =
      run("df", "-k", path.path).trim().lines().last().trim().split(Regex("\\s+"))[3].toLong() * 1024

    override suspend fun expandArchive(archive: ShellArgument.RemotePath, target: ShellArgument.RemotePath, timeoutMs: Int) {
      run("tar", "-xzf", archive.path, "-C", target.path)
    }

    override suspend fun createPathOnRemote(path: ShellArgument.RemotePath, item: FileSystemItem) {
      if (item == FileSystemItem.Directory) run("mkdir", "-p", path.path) else run("touch", path.path)
    }

    override suspend fun removePathOnRemote(path: ShellArgument.RemotePath) {
      run("rm", "-rf", path.path)
    }

    /**
     * The backends in the folders where the plug-in's downloader unpacks them (`/tmp/devcontainer-backends/<dir>`),
     * each known by its `product-info.json` (`productCode`, `buildNumber`).
     */
    override suspend fun getInstalledIDEs(): List<InstalledIdeInfo> {
      val list = "for f in /tmp/devcontainer-backends/*/product-info.json; do [ -f \"\$f\" ] && echo \"\${f%/*}\" && tr -d '\\n' < \"\$f\" && echo; done; true"
      return executor.runCommand("sh", "-c", list).stdout.lines().filter { it.isNotBlank() }.chunked(2).mapNotNull { entry ->
        val info = runCatching { ObjectMapper().readTree(entry.getOrNull(1)) }.getOrNull() ?: return@mapNotNull null
        InstalledIdeInfo(entry[0], info.path("productCode").asText(), info.path("buildNumber").asText())
      }
    }
  }

  /** The thin client is a stand-in: it says which backend would open which project and hands back its handle. */
  suspend fun fullDeployCycle(lifetime: Lifetime, inputs: HostDeployInputs.FullySpecified): Pair<ThinClientHandle, UnattendedHostStatus>? {
    val ide = inputs.deployTarget.ideInfo?.getBuildNumberWithProductCode()
    host.ConsoleIO.out.println("[thin client] $ide on ${inputs.remoteProjectPath}")
    return ThinClientHandle() to UnattendedHostStatus()
  }
}

