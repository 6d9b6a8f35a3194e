package com.intellij.docker.runtimes

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.cli.CliExecutor
import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlinx.coroutines.CoroutineScope

/** Saves the open documents first, so Compose reads the compose files as they are in the editor. */
internal class ComposeCliExecutorExecuteCliClosure2x1 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // This saves every unsaved document in the IDE, not just the compose files.
    FileDocumentManager.getInstance().saveAllDocuments()
  }
}

/** Runs the compose command with its output in the pipe. */
internal class ComposeCliExecutorExecuteCliClosure2x2(
  private val pipe: DockerTerminalPipe.WithTty?,
  private val cli: CliExecutor,
  private val cmd: List<String>,
  private val envs: HashMap<String, String>,
  private val workDirectory: String?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // no directory given: the current one (an empty path names no directory and the process would not start)
    executeCliWithPipe(pipe, cli, cmd, envs, workDirectory ?: ".")
  }
}
