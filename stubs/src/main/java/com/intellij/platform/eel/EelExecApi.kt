// Stand-in for the host's eel API: starting processes, environment variables, executables and external CLIs.
package com.intellij.platform.eel

import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.eel.path.EelPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

interface EelExecApi {
  val descriptor: EelDescriptor

  @Throws(ExecuteProcessException::class)
  suspend fun spawnProcess(generatedBuilder: ExecuteProcessOptions): EelProcess
  fun environmentVariables(opts: EnvironmentVariablesOptions): EnvironmentVariablesDeferred
  suspend fun findExeFilesInPath(binaryName: String): List<EelPath>
  suspend fun getUserLoginShell(): EelPath?
  suspend fun spawnLoginShell(opts: LoginShellOptions): LoginShellHandle
  suspend fun createExternalCli(options: ExternalCliOptions): ExternalCliEntrypoint

  sealed interface InteractionOptions
  data class Pty(val columns: Int, val rows: Int, val echo: Boolean) : InteractionOptions
  data class RedirectStdErr(val to: RedirectTo) : InteractionOptions
  enum class RedirectTo { STDOUT, NULL }

  interface ExecuteProcessOptions {
    val exe: String
    val args: List<String>
    val env: Map<String, String>
    val workingDirectory: EelPath?
    val interactionOptions: InteractionOptions?
    val ptyOrStdErrSettings: InteractionOptions?
    val scope: CoroutineScope?
  }

  data class EnvironmentVariablesOptions(val mode: Mode) {
    enum class Mode { DEFAULT, MINIMAL, LOGIN_NON_INTERACTIVE, LOGIN_INTERACTIVE, LOGIN_INTERACTIVE_VIA_SHELL }
  }

  class EnvironmentVariablesDeferred(val deferred: Deferred<Map<String, String>>)

  class EnvironmentVariablesException(message: String) : Exception(message)

  data class EnvVar(val name: String, val value: String)

  interface LoginShellOptions {
    val interactive: Boolean
    val pty: Pty?
    val env: Map<String, String>
    val workingDirectory: EelPath?
    val scope: CoroutineScope?
  }

  interface LoginShellHandle {
    val process: EelProcess
    val capturedEnv: Deferred<List<EnvVar>>
  }

  data class ExternalCliOptions(val filePrefix: String, val exactName: String? = null)

  interface ExternalCliProcess {
    val workingDir: EelPath
    val executableName: EelPath
    val args: List<String>
    val environment: Map<String, String>
    val pid: EelApi.Pid
    val stdin: EelReceiveChannel
    val stdout: EelSendChannel
    val stderr: EelSendChannel
    fun exit(exitCode: Int)
  }

  interface ExternalCliEntrypoint {
    val path: EelPath
    suspend fun consumeInvocations(processor: suspend (ExternalCliProcess) -> Int): Nothing
  }
}

interface EelExecPosixApi : EelExecApi {
  @Throws(ExecuteProcessException::class)
  override suspend fun spawnProcess(generatedBuilder: EelExecApi.ExecuteProcessOptions): EelPosixProcess
  override suspend fun getUserLoginShell(): EelPath
  suspend fun _private_useEnvironmentVariableDefaultInFetchLoginShellEnvVariables(): Boolean
}

interface EelExecWindowsApi : EelExecApi {
  @Throws(ExecuteProcessException::class)
  override suspend fun spawnProcess(generatedBuilder: EelExecApi.ExecuteProcessOptions): EelWindowsProcess
}
