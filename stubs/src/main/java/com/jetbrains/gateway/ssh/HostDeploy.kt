// Stand-in for the connector's host deploy API: the context and the inputs a deploy flow fills in step by step, and the worker on the host.
package com.jetbrains.gateway.ssh

import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument

enum class DeployTargetOS { LINUX, WINDOWS, MACOS }

enum class FileSystemItem { File, Directory }

/** The deployed worker's operations on the host. */
interface HighLevelHostAccessor {
  val fileAccessor: HostFileAccessor
  suspend fun guessOs(): DeployTargetOS
  suspend fun getAvailableSpace(path: ShellArgument.RemotePath): Long
  suspend fun expandArchive(archive: ShellArgument.RemotePath, target: ShellArgument.RemotePath, timeoutMs: Int)
  suspend fun createPathOnRemote(path: ShellArgument.RemotePath, item: FileSystemItem = FileSystemItem.Directory)
  suspend fun removePathOnRemote(path: ShellArgument.RemotePath)
  suspend fun getInstalledIDEs(): List<InstalledIdeInfo>
}

interface HostDeployContext<T> {
  val config: T?
  val deployData: HostDeployInputs?
  val remoteProjectPath: String?
  val hostAccessor: HighLevelHostAccessor?
}

sealed class HostDeployInputs {
  class WithHostInfo(val hostInfo: Any) : HostDeployInputs()
  open class WithDeployedWorker(val hostAccessor: HighLevelHostAccessor, val hostInfo: WithHostInfo) : HostDeployInputs()
  class FullySpecified(val remoteProjectPath: String, val deployTarget: DeployTargetInfo, worker: WithDeployedWorker) :
    WithDeployedWorker(worker.hostAccessor, worker.hostInfo)
}
