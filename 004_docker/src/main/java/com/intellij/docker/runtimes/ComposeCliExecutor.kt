/*
 * Runs a docker compose command through the CLI, one run per executor at a time. The run is tied
 * to a coroutine scope kept in a volatile field, so a new executeCli call or cancelCurrentProcess
 * can cancel it. The command line and environment are built from the server's cloud configuration,
 * and the command is echoed to the optional terminal pipe. The work is then handed to
 * ComposeCliExecutorExecuteCliClosure2x2. If it throws ApiTaskException, the error is printed, the
 * cursor hidden and the pipe closed before the exception is rethrown.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.compose.cli.buildCommandLine
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ComposeCliExecutor(private val context: DockerRuntimeContext) {

  @Volatile
  private var myCurrentScope: CoroutineScope? = null

  @JvmOverloads
  suspend fun executeCli(
    cliBuilder: AbstractDockerComposeCmdCliBuilder<*>,
    workDirectory: String? = null,
    pipe: DockerTerminalPipe.WithTty? = null,
    additionalEnvs: Map<String, String> = mapOf()
  ) {
    // Stops an earlier run still in progress before this one replaces it in the field.
    myCurrentScope?.cancel()
    try {
      coroutineScope {
        // Published so cancelCurrentProcess or the next call can cancel this run, together with
        // the nested scope it starts.
        myCurrentScope = this
        withContext(Dispatchers.EDT, ComposeCliExecutorExecuteCliClosure2x1())
        pipe?.setShowCursor(true)
        val dockerComposeCli = (context.server.configuration as DockerCloudConfiguration).createDockerComposeCli()
        val commandLine = cliBuilder.buildCommandLine(context.server.configuration as DockerCloudConfiguration,
                                                                false)
        // Blank arguments are dropped, so ["-f", "", "up"] becomes ["-f", "up"].
        val cmd = commandLine.getCommandLineList("").filter { it.isNotBlank() }
        val envs = hashMapOf<String, String>()
        envs.putAll(commandLine.environment)
        // Added after the command line's environment, so on a duplicate key the caller's value
        // wins.
        envs.putAll(additionalEnvs)
        pipe?.printInfo("${dockerComposeCli.exePath.asNlsSafe()} ${cmd.joinToString(" ")}")
        if (context.serverConfiguration.customConfiguratorId == "DockerSshConnectionConfigurator") {
          // SSH connections tell the user that the remote environment is being prepared
          pipe?.printInfo(DockerBundle.message("DockerSshConnectionConfigurator.preparing.environment"))
        }
        try {
          coroutineScope(ComposeCliExecutorExecuteCliClosure2x2(pipe, dockerComposeCli, cmd, envs, workDirectory))
        }
        catch (e: ApiTaskException) {
          // The pipe is closed before rethrowing, so the user sees the error even though the
          // caller also gets the exception.
          pipe?.printError(e.message!!)
          pipe?.setShowCursor(false)
          pipe?.close()
          throw e
        }
      }
    }
    finally {
      // Cleared whether the run finishes, fails or is cancelled.
      myCurrentScope = null
    }
  }

  fun cancelCurrentProcess() {
    myCurrentScope?.cancel()
    myCurrentScope = null
  }
}
