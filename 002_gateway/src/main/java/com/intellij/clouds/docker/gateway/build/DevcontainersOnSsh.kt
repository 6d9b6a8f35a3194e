/*
 * Helpers for running a child process and the devcontainers CLI: reading a Java version from
 * command output, streaming a process's output into a TTY sink, forwarding CLI log records to the
 * IDE logger, and finding the CLI module's classpath.
 */
package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.devcontainers.cli.classpath.DevcontainersCliModule
import com.intellij.clouds.docker.devcontainers.cli.logging.LogRecord
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.bootstrap.RuntimeModuleIntrospection
import com.intellij.platform.runtime.repository.RuntimeModuleId
import com.intellij.util.PathUtil
import com.intellij.util.lang.JavaVersion
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val MINIMUM_REQUIRED_JAVA_VERSION = 17

internal fun tryParseJavaVersion(stdout: String, stderr: String): JavaVersion? =
  (listOf(stdout, stderr).firstNotNullOfOrNull {
    try {
      JavaVersion.parse(it)
    }
    catch (_: IllegalArgumentException) {
      null
    }
  })

internal fun CoroutineScope.pipeProcessOutput(process: Process, pipe: TtySink, onStdoutLine: (String) -> Unit, onStderrLine: (String) -> Unit) {
  // Each stream is drained in its own IO coroutine in the receiver scope, so one full buffer
  // cannot stall the other; each line reaches its callback before the sink.
  launch(Dispatchers.IO) {
    process.inputReader().lineSequence().forEach {
      onStdoutLine(it)
      pipe.coloredTtyPrintln(it, TtySink.Colors.BLUE)
    }
  }

  launch(Dispatchers.IO) {
    process.errorReader().lineSequence().forEach {
      onStderrLine(it)
      pipe.coloredTtyPrintln(it, TtySink.Colors.RED)
    }
  }
}

/**
 * Yields TtySink.NULL when the pipe or its sink is null, so callers need no null check.
 */
internal fun DockerTerminalPipe.WithTty?.asTtySinkOrNull() = this?.asTtySink() ?: TtySink.NULL

internal fun Logger.log(logRecord: LogRecord) {
  val message = buildString {
    append("[devcontainers-cli]: ")
    append(logRecord.message)
    if (logRecord.stackTrace != null) {
      append("\n" + logRecord.stackTrace)
    }
  }

  // Each CLI level maps to the Logger method of the same name, so ERROR goes through Logger.error.
  when (logRecord.level) {
    LogRecord.Level.ERROR -> error(message)
    LogRecord.Level.WARN -> warn(message)
    LogRecord.Level.INFO -> info(message)
    LogRecord.Level.DEBUG -> debug(message)
    LogRecord.Level.TRACE -> trace(message)
  }
}

internal fun getDevcontainersCliModuleClasspath(): List<Path> =
  getDevcontainersCliModuleClasspathUsingIntrospection()
  ?: getDevcontainersCliModuleClasspathUsingListOfClasses()

fun getDevcontainersCliModuleClasspathUsingIntrospection(): List<Path>? {
  val repository = RuntimeModuleIntrospection.moduleRepository ?: return run {
    // It's fine to not have the repository
    // when IDE has been started in dev mode
    logger<DevcontainersOnSsh>().info("RuntimeModuleRepository is not available, IDE is probably running in dev mode")
    null
  }

  return repository.getModule(RuntimeModuleId.contentModule("intellij.clouds.docker.devcontainers.cli", "jetbrains")).moduleClasspath
}

fun getDevcontainersCliModuleClasspathUsingListOfClasses(): List<Path> =
  DevcontainersCliModule.getDevcontainersCliModuleClasses().map { Path.of(PathUtil.getJarPathForClass(it)) }
