// Stand-in for the host's ijent API: the agent's loggers by name, the registry flags, how the login shell is read.
package com.intellij.platform.ijent

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.EelMachine

object IjentLogger {
  val CONN_MGR_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.connection")
  val ENV_VAR_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.env")
  val EXEC_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.exec")
  val EXT_CLI_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.extcli")
  val FILE_WATCHER_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.filewatcher")
  val FS_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.fs")
  val FS_FILE_CONTENT_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.fs.content")
  val GRPC_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.grpc")
  val TUNNELS_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.tunnels")
  val OTHER_LOG: Logger = Logger.getInstance("com.intellij.platform.ijent.other")

  val ALL_LOGGERS: Map<String, Logger> = mapOf(
    "com.intellij.platform.ijent.connection" to CONN_MGR_LOG,
    "com.intellij.platform.ijent.env" to ENV_VAR_LOG,
    "com.intellij.platform.ijent.exec" to EXEC_LOG,
    "com.intellij.platform.ijent.extcli" to EXT_CLI_LOG,
    "com.intellij.platform.ijent.filewatcher" to FILE_WATCHER_LOG,
    "com.intellij.platform.ijent.fs" to FS_LOG,
    "com.intellij.platform.ijent.fs.content" to FS_FILE_CONTENT_LOG,
    "com.intellij.platform.ijent.grpc" to GRPC_LOG,
    "com.intellij.platform.ijent.tunnels" to TUNNELS_LOG,
    "com.intellij.platform.ijent.other" to OTHER_LOG,
  )
}

object IjentLog {
  fun getInstance(cls: Class<*>): Logger = Logger.getInstance(cls)
}

/** Registry flags are read from system properties of the same name. */
class IjentRegistry private constructor() {
  /**
   * A property that is not set reads as false, as does any value other than "true" in any case.
   */
  fun isEnabled(key: String): Boolean = System.getProperty(key).toBoolean()

  companion object {
    private val instance = IjentRegistry()
    fun getInstance(): IjentRegistry = instance
  }
}

enum class LoginShellEnvVarMode { LOGIN_INTERACTIVE, LOGIN_NON_INTERACTIVE }

fun loginShellEnvVarMode(machine: EelMachine): LoginShellEnvVarMode = LoginShellEnvVarMode.LOGIN_NON_INTERACTIVE
