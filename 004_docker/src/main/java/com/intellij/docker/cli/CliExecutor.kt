/*
 * Starts the configured CLI executable as an OS process, using the injected process creator when
 * it yields a process and otherwise GeneralCommandLine.createProcess, always on the IO dispatcher.
 * Command lines come from the companion's createCommandLine (arguments, work directory,
 * environment, optional stdin file, optional PTY size) or from callers, and normalize puts this
 * executor's executable path and additional environment onto them. execAsyncRaw wraps the bare
 * Process, while execAsync and doExecAsync attach an OSProcessHandler whose listener passes
 * stdout, stderr and the exit code to callbacks, and also logs the output when verbose logging is
 * on. ProcessNotCreatedException from process creation is rethrown as ApiTaskException.
 */
package com.intellij.docker.cli

import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.terminal.pipe.isVerboseLoggingEnabled
import com.intellij.docker.utils.destroyProcess
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.fs.getPath
import com.intellij.platform.eel.provider.asNioPath
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * processCreator may return null, in which case the default createProcess is used; eelApiProvider
 * is consulted only by getPath.
 */
open class CliExecutor @JvmOverloads constructor(
  exe: String,
  private val additionalEnvs: Map<String, String> = emptyMap(),
  private val processCreator: (suspend (GeneralCommandLine) -> Process?)? = null,
  private val eelApiProvider: (suspend () -> EelApi) = CliExecutorClosure(),
) : Cli.Base(exe, additionalEnvs) {
  override suspend fun <T> execAsyncRaw(
    args: List<String>,
    envs: Map<String, String>,
    workDirectory: String?,
    inputFile: Path?,
    pty: Cli.PtyOptions?,
    resultProducer: (resultCode: Int) -> T
  ): AsyncCliProcess<T> {
    try {
      // The built command line already carries exePath; normalize additionally applies
      // additionalEnvs before the process is started.
      val generalCommandLine = createCommandLine(this, args, workDirectory, inputFile, pty, envs).normalize()
      val process = doCreateProcess(generalCommandLine)

      // No process handler or listener is attached here, so callers read output straight from the
      // returned Process.
      return object : AsyncCliProcess<T> {
        override val process: Process
          get() = process
        override val isTerminated: Boolean
          get() = !process.isAlive
        override val processInput: OutputStream
          get() = process.outputStream

        // The wait for the result runs on the IO dispatcher, so the caller's dispatcher is not
        // held while the process runs.
        override suspend fun await(): T =
          withContext(Dispatchers.IO, CliExecutorExecAsyncRawAwaitClosure2x2(resultProducer, process))

        // Cancellation passes the command string and charset along with the process to
        // destroyProcess.
        override fun cancel() = destroyProcess(process, generalCommandLine.commandLineString, generalCommandLine.charset)
      }
    }
    catch (e: ProcessNotCreatedException) {
      throw ApiTaskException(e)
    }
  }

  override suspend fun getPath(path: String): Path {
    // The EelApi is fetched again on every call, and the path is resolved through its file system
    // before conversion to an NIO Path.
    return eelApiProvider().fs.getPath(path).asNioPath()
  }

  @Throws(ExecutionException::class)
  suspend fun createProcess(generalCommandLine: GeneralCommandLine): Process =
    doCreateProcess(generalCommandLine.normalize())

  @Throws(ApiTaskException::class)
  suspend fun execAsync(commandLine: GeneralCommandLine,
                        handleError: (String) -> Unit,
                        handleOutput: (String) -> Unit,
                        handleTerminated: (Int) -> Unit): AsyncCliProcess<Unit> =
    createAsyncCliProcess(commandLine.normalize(), handleError, handleOutput, handleTerminated) { }

  @Throws(ApiTaskException::class)
  override suspend fun <T> doExecAsync(
    args: List<String>,
    envs: Map<String, String>,
    handleError: (String) -> Unit,
    handleOutput: (String) -> Unit,
    handleTerminated: (Int) -> Unit,
    workDirectory: String?,
    inputFile: Path?,
    pty: Cli.PtyOptions?,
    resultProducer: (resultCode: Int) -> T,
  ): AsyncCliProcess<T> =
    createAsyncCliProcess(
      createCommandLine(this, args, workDirectory, inputFile, pty, envs),
      handleError,
      handleOutput,
      handleTerminated,
      resultProducer
    )

  // Rebuilds the command line with this executor's executable and additional environment, keeping its parameters.
  private fun GeneralCommandLine.normalize() = this.also { commandLine ->
    val params = commandLine.parametersList.list.toList()
    // The parameters were copied with toList first, so clearing the list does not discard them
    // before they are re-added after the executable change.
    commandLine.parametersList.clearAll()
    commandLine.withExePath(exePath)
    commandLine.withEnvironment(additionalEnvs)
    commandLine.addParameters(params)
  }

  @Throws(ApiTaskException::class)
  private suspend fun <T> createAsyncCliProcess(
    generalCommandLine: GeneralCommandLine,
    handleError: (String) -> Unit,
    handleOutput: (String) -> Unit,
    handleTerminated: (Int) -> Unit,
    resultProducer: (resultCode: Int) -> T,
  ): AsyncCliProcessImpl<T> {
    try {
      val process = doCreateProcess(generalCommandLine)
      // PTY command lines get the dedicated handler closure; every other command line uses a plain
      // OSProcessHandler with the same command string and charset.
      val osProcessHandler = if (generalCommandLine is PtyCommandLine) {
        CliExecutorCreateAsyncCliProcessHandlerClosure(process, generalCommandLine.commandLineString, generalCommandLine.charset)
      }
      else {
        OSProcessHandler(process, generalCommandLine.commandLineString, generalCommandLine.charset)
      }

      // With verbose logging the caller's callbacks still run first, then the text goes through
      // one AnsiEscapeDecoder shared by both streams, with stderr logged as warnings and stdout as
      // info.
      val myProcessListener =
        if (isVerboseLoggingEnabled()) {
          val escapeDecoder = AnsiEscapeDecoder()
          MyProcessListener(
            handleError = {
              handleError(it)
              escapeDecoder.escapeText(it, ProcessOutputTypes.STDERR) { text, outputType -> logWarn(text, outputType) }
            },
            handleOutput = {
              handleOutput(it)
              escapeDecoder.escapeText(it, ProcessOutputTypes.STDOUT) { text, outputType -> logInfo(text, outputType) }
            },
            handleTerminated = handleTerminated,
          )
        }
        else {
          MyProcessListener(handleError, handleOutput, handleTerminated)
        }
      // The listener is registered before startNotify, which begins reading the streams, so no
      // early output or termination event reaches the handler without it.
      osProcessHandler.addProcessListener(myProcessListener)
      osProcessHandler.startNotify()

      return AsyncCliProcessImpl(osProcessHandler, resultProducer)
    }
    catch (e: ProcessNotCreatedException) {
      throw ApiTaskException(e)
    }
  }

  private suspend fun doCreateProcess(generalCommandLine: GeneralCommandLine): Process =
    withContext(Dispatchers.IO) {
      // A processCreator that returns null falls back to createProcess on the same command line.
      processCreator?.invoke(generalCommandLine) ?: generalCommandLine.createProcess()
    }

  private open class MyProcessListener(
    private val handleError: (String) -> Unit = {},
    private val handleOutput: (String) -> Unit = {},
    private val handleTerminated: (Int) -> Unit = {},
  ) : ProcessAdapter() {
    override fun processTerminated(event: ProcessEvent) {
      handleTerminated(event.exitCode)
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      // Every carriage return is removed before each line feed becomes CRLF, so "50%\r60%\n" is
      // delivered as "50%60%\r\n".
      val text = event.text.replace("\r", "").replace("\n", "\r\n")
      // Output types that are neither stdout nor stderr, such as system messages, reach neither
      // callback.
      if (ProcessOutputType.isStdout(outputType)) {
        handleOutput(text)
      }
      else if (ProcessOutputType.isStderr(outputType)) {
        handleError(text)
      }
    }
  }

  private fun logInfo(text: String, outputType: Key<*>) {
    // Chunks made only of whitespace, such as a lone "\r\n", are not logged.
    if (text.trim().isNotBlank()) {
      logger.info(text)
    }
  }

  private fun logWarn(text: String, outputType: Key<*>) {
    if (text.trim().isNotBlank()) {
      logger.warn(text)
    }
  }

  companion object {
    /**
     * A non-null pty selects a PtyCommandLine with console mode off, the requested rows and
     * columns, and the CONSOLE parent environment; otherwise a plain GeneralCommandLine is used.
     */
    private fun createCommandLine(
      cliExecutor: CliExecutor,
      args: List<String>,
      workDirectory: String?,
      inputFile: Path?,
      pty: Cli.PtyOptions?,
      envs: Map<String, String>,
    ) =
      (if (pty != null)
        PtyCommandLine().apply {
          withConsoleMode(false)
          withInitialRows(pty.rows)
          withInitialColumns(pty.columns)
          withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
        }
      else
        GeneralCommandLine())
        .apply {
          withExePath(cliExecutor.exePath)
          withWorkDirectory(workDirectory)
          withEnvironment(envs)
          // Output is decoded as UTF-8 whatever the platform default charset is.
          withCharset(StandardCharsets.UTF_8)
          addParameters(args)
          // When given, the file's contents are fed to the process as its standard input.
          if (inputFile != null)
            withInput(inputFile.toFile())
        }
  }
}
