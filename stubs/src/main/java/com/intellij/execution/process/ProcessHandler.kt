// Stand-in for the IDE platform's process handlers: pump a process's output to listeners on reader threads, report
// termination, and stop the process.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  @Volatile var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners -= listener
  }

  open fun startNotify() {
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    val event = ProcessEvent(this, text)
    listeners.forEach { it.onTextAvailable(event, outputType) }
  }

  protected fun notifyProcessTerminated(exitCode: Int) {
    this.exitCode = exitCode
    val event = ProcessEvent(this, exitCode = exitCode)
    listeners.forEach { it.processTerminated(event) }
    terminated.countDown()
  }

  val isProcessTerminated: Boolean get() = terminated.count == 0L
  /**
   * Always true in this stub, unlike the platform, which reports whether startNotify has run.
   */
  open val isStartNotified: Boolean get() = true

  fun waitFor(): Boolean {
    terminated.await(); return true
  }

  fun waitFor(timeoutMillis: Long): Boolean = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)

  /**
   * Listeners get no processWillTerminate event here before the process is destroyed, unlike the
   * platform.
   */
  fun destroyProcess() = destroyProcessImpl()
  /**
   * Kills the process in this stub; the platform detaches and leaves it running.
   */
  fun detachProcess() = destroyProcessImpl()

  protected abstract fun destroyProcessImpl()
  abstract val processInput: OutputStream?
}

open class BaseProcessHandler<T : Process>(val process: T, val commandLineForLog: String, val charset: Charset?) : ProcessHandler() {
  override val processInput: OutputStream get() = process.outputStream
  @Volatile private var started = false

  override fun startNotify() {
    if (started) return
    started = true
    super.startNotify()
    val out = pump(process.inputStream, ProcessOutputTypes.STDOUT)
    val err = pump(process.errorStream, ProcessOutputTypes.STDERR)
    Thread({
      val code = process.waitFor()
      out.join(); err.join()
      notifyProcessTerminated(code)
    }, "process waiter: $commandLineForLog").apply { isDaemon = true }.start()
  }

  private fun pump(stream: InputStream, type: Key<*>): Thread = Thread({
    InputStreamReader(stream, charset ?: Charsets.UTF_8).use { reader ->
      val buffer = CharArray(8192)
      while (true) {
        val n = try { reader.read(buffer) } catch (e: java.io.IOException) { -1 }
        if (n < 0) break
        if (n > 0) notifyTextAvailable(String(buffer, 0, n), type)
      }
    }
  }, "process reader: $commandLineForLog").apply { isDaemon = true; start() }

  override fun destroyProcessImpl() {
    process.destroy()
  }
}

open class OSProcessHandler(process: Process, commandLine: String, charset: Charset?) : BaseProcessHandler<Process>(process, commandLine, charset) {
  constructor(commandLine: GeneralCommandLine) : this(commandLine.createProcess(), commandLine.commandLineString, commandLine.charset)
}

open class KillableProcessHandler(process: Process, commandLine: String, charset: Charset?) : OSProcessHandler(process, commandLine, charset) {
  constructor(process: Process, commandLine: GeneralCommandLine) : this(process, commandLine.commandLineString, commandLine.charset)

  /** Asks the process to end (SIGTERM); true when the request was sent. */
  protected open fun destroyProcessGracefully(): Boolean {
    process.destroy(); return true
  }

  open fun killProcess() {
    process.destroyForcibly()
  }

  override fun destroyProcessImpl() {
    if (!destroyProcessGracefully()) killProcess()
  }
}

/**
 * No ANSI decoding in this stub: escape sequences reach listeners as raw text, unlike the
 * platform's colored handler.
 */
open class KillableColoredProcessHandler(process: Process, commandLine: GeneralCommandLine) : KillableProcessHandler(process, commandLine)

/** Runs a process to its end and collects its output. */
open class CapturingProcessHandler(process: Process, charset: Charset?, commandLine: String) : OSProcessHandler(process, commandLine, charset) {
  private val output = ProcessOutput()

  init {
    addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (ProcessOutputType.isStdout(outputType)) output.appendStdout(event.text)
        else if (ProcessOutputType.isStderr(outputType)) output.appendStderr(event.text)
      }

      override fun processTerminated(event: ProcessEvent) {
        output.exitCode = event.exitCode
      }
    })
  }

  fun runProcess(): ProcessOutput {
    startNotify(); waitFor()
    return output
  }

  fun runProcess(timeoutMillis: Int): ProcessOutput {
    startNotify()
    if (!waitFor(timeoutMillis.toLong())) {
      output.isTimeout = true
      destroyProcess()
    }
    return output
  }

  fun runProcessWithProgressIndicator(indicator: com.intellij.openapi.progress.ProgressIndicator): ProcessOutput {
    startNotify()
    while (!waitFor(100)) {
      if (indicator.isCanceled) {
        output.isCancelled = true
        destroyProcess()
        break
      }
    }
    return output
  }
}
