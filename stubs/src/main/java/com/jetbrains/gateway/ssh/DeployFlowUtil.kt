// Stand-in for the connector's deploy flow. Its worker is not deployed here: the stand-in worker runs plain shell commands
// through the host's command executor. No backend or thin client can be started here, so the full deploy cycle yields nothing.
package com.jetbrains.gateway.ssh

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

    /** No backend was installed by this host's connector. */
    override suspend fun getInstalledIDEs(): List<InstalledIdeInfo> = emptyList()
  }

  suspend fun fullDeployCycle(lifetime: Lifetime, inputs: HostDeployInputs.FullySpecified): Pair<ThinClientHandle, UnattendedHostStatus>? = null
}

