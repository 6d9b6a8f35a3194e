// Stand-in for the host's eel API: a process started through eel, with its streams and exit code.
package com.intellij.platform.eel

import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel

interface EelProcess {
  val pid: EelApi.Pid
  val stdin: EelSendChannel
  val stdout: EelReceiveChannel
  val stderr: EelReceiveChannel
  val exitCode: SafeDeferred<Int>

  fun convertToJavaProcess(): Process
  suspend fun resizePty(columns: Int, rows: Int)
  suspend fun interrupt()
  suspend fun terminate()
  suspend fun kill()
}

interface EelPosixProcess : EelProcess

interface EelWindowsProcess : EelProcess

class ExecuteProcessException(val errno: Int, message: String) : Exception(message)
