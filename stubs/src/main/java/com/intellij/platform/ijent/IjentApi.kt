// Stand-in for the host's ijent API: the API of one machine reached through the agent.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelArchiveApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelExecPosixApi
import com.intellij.platform.eel.EelExecWindowsApi
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelTunnelsApi
import com.intellij.platform.eel.ExecuteProcessOptionsBuilder
import com.intellij.platform.eel.EelUserInfo
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.EelUserWindowsInfo
import com.intellij.platform.ijent.fs.IjentFileSystemWindowsApi

interface IjentApi<U : EelUserInfo> : AutoCloseable {
  val descriptor: EelDescriptor
  val platform: EelPlatform
  val ijentProcessInfo: IjentProcessInfo
  val userInfo: U
  val isRunning: Boolean
  val exec: EelExecApi
  suspend fun waitUntilExit()
  override fun close()
}

interface IjentPosixApi : IjentApi<EelUserPosixInfo>, com.intellij.platform.eel.EelApi {
  override val platform: EelPlatform.Posix
  override val exec: EelExecPosixApi
  override val userInfo: EelUserPosixInfo
  override val descriptor: EelDescriptor

  /** The machine's files, reached through the agent's processes. */
  override val fs: com.intellij.platform.eel.fs.EelFileSystemApi get() = IjentExecFileSystem(this)

  /** Connections to the machine's ports, through `nc` run by the agent (the stand-in agent has no tunnels of its own). */
  override val tunnels: EelTunnelsApi get() = object : EelTunnelsApi {
    override suspend fun getConnectionToRemotePort(address: EelTunnelsApi.HostAddress): EelTunnelsApi.Connection {
      val options = ExecuteProcessOptionsBuilder("nc").args(address.hostname, address.port.toString()).build()
      val process = exec.spawnProcess(options).convertToJavaProcess()
      return EelTunnelsApi.Connection(process.inputStream, process.outputStream, process::destroy)
    }
  }

  /** Extra transports over unix sockets in the target (multiple-connections mode); null when the agent offers none. */
  suspend fun requestUnixSockets(): IjentTransportUnixSockets? = null

  class IjentTransportUnixSockets(
    val grpcSocketPath: com.intellij.platform.eel.path.EelPath,
    val addTransport: suspend (java.io.InputStream, java.io.OutputStream) -> Unit,
  )
}

interface IjentWindowsApi : IjentApi<EelUserWindowsInfo> {
  override val platform: EelPlatform.Windows
  override val exec: EelExecWindowsApi
  val fs: IjentFileSystemWindowsApi
  val tunnels: IjentTunnelsWindowsApi
  val archive: EelArchiveApi
}

interface IjentTunnelsWindowsApi

interface IjentProcessInfo {
  val architecture: String
  val pid: com.intellij.platform.eel.EelApi.Pid
  val version: String
  val remoteBinaryPath: String
}
