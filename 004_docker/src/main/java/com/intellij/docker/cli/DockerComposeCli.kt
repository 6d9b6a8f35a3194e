/*
 * Finds the Docker Compose version and builds executors that run Compose commands. createExecutor
 * picks the Compose binary and, for Compose V2 configurations, returns an executor that also
 * implements DockerCli. The suspend getVersion checks for that marker to decide whether to put
 * "compose" before the version arguments. The blocking getVersion instead runs the command line
 * from createDockerComposeCommandlineBlocking through runCommand. It turns a timeout, a nonzero
 * exit or blank output into ExecutionException, so neither variant returns an empty version.
 */
package com.intellij.docker.cli

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.createEnvVars
import com.intellij.docker.agent.cli.run
import com.intellij.docker.compose.cli.createDockerComposeCommandlineBlocking
import com.intellij.docker.compose.cli.isUseComposeV2
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.updateBinaryPaths
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import java.io.IOException
import kotlin.jvm.JvmStatic

/**
 * The private constructor leaves the companion functions as the only entry points.
 */
class DockerComposeCli private constructor() {
  companion object {
    private val logger = Logger.getInstance(DockerComposeCli::class.java)

    private const val VERSION_COMMAND = "version"

    private const val SHORT_FLAG = "--short"

    /**
     * The override path wins over config.dockerComposeExePath; if both are null, error throws
     * IllegalStateException.
     */
    suspend fun createExecutor(config: DockerCloudConfiguration, additionalEnvs: Map<String, String> = mapOf(), overrideComposeExePath: String?= null) : CliExecutor {
      // This runs before dockerComposeExePath is read below, so the path used is the one left by
      // this update.
      config.updateBinaryPaths()
      // With Map plus, keys in additionalEnvs replace the same keys from createEnvVars.
      val envVars = createEnvVars(config.cliConnectionHint) + additionalEnvs
      if (config.isUseComposeV2()) {

        // The anonymous subclass adds only the DockerCli marker, so getVersion runs "compose
        // version --short" rather than "version --short".
        return object: CliExecutor(overrideComposeExePath ?: config.dockerComposeExePath ?: error("Docker compose exe path should be specified"), envVars, config.cliProcessCreator, config.eelApiProvider), DockerCli {}
      } else {
        return CliExecutor(overrideComposeExePath ?: config.dockerComposeExePath ?: error("Docker compose exe path should be specified"), envVars, config.cliProcessCreator, config.eelApiProvider)
      }
    }

    suspend fun getVersion(cliExecutor: CliExecutor): String {
      val args = buildList {
        if (cliExecutor is DockerCli) {
          add("compose")
        }
        add(VERSION_COMMAND)
        add(SHORT_FLAG)
      }
      // Version text is the last non-blank stdout line; a null result from run also ends in
      // ExecutionException.
      return cliExecutor.run(*args.toTypedArray()) { lastNonBlankLine(it) } ?: throw ExecutionException(DockerBundle.message("DockerComposeCli.error.cant.find.version.in.output", ""))
    }

    @Throws(ExecutionException::class)
    @JvmStatic
    fun getVersion(config: DockerCloudConfiguration, indicator: ProgressIndicator? = null): String {
      val line = createDockerComposeCommandlineBlocking(config)
      val cmd = line.withParameters(VERSION_COMMAND, SHORT_FLAG)
      val processOutput =  runCommand(indicator, cmd)

      // Timeout is checked before the exit code, so a timed-out run reports a timeout whatever its
      // code.
      return when {
        processOutput.exitCode == 0 && !processOutput.isTimeout -> {
          val stdout = processOutput.stdout
          if (stdout.isBlank()) throw ExecutionException(DockerBundle.message("DockerComposeCli.error.cant.find.version.in.output", stdout))
          // Unlike the suspend variant, this returns the whole trimmed stdout, not its last line.
          stdout.trim()
        }
        processOutput.isTimeout -> {
          logger.debug(processOutput.stderr + "\n" + "Timed out")
          throw ExecutionException(DockerBundle.message("DockerComposeCli.error.version.command.time.out"))
        }

        else -> {
          logger.debug(processOutput.stderr + "\n" + "Exit code " + processOutput.exitCode)
          throw ExecutionException(DockerBundle.message("DockerComposeCli.error.version.command.nonzero.exit.code", processOutput.exitCode))
        }
      }
    }

    @Throws(ExecutionException::class)
    @JvmStatic
    private fun runCommand(indicator: ProgressIndicator?, cmd: GeneralCommandLine): ProcessOutput {
      // Starts the process from the command line, with its environment and work directory; an
      // IOException at start is rethrown as ExecutionException.
      val processBuilder = cmd.toProcessBuilder()
      val process = try {
        processBuilder.start()
      } catch (e: IOException) {
        throw ExecutionException(e)
      }

      val processHandler = CapturingProcessHandler(process, cmd.charset, cmd.commandLineString)
      // Both calls block until the process ends and return captured stdout, stderr and exit code;
      // with an indicator the wait is tied to it.
      return if (indicator != null) {
        processHandler.runProcessWithProgressIndicator(indicator)
      }
      else {
        processHandler.runProcess()
      }
    }

    /**
     * For example ["abc", "  "] gives "abc"; with no non-blank line, the error message holds all
     * lines joined by newlines.
     */
    private fun lastNonBlankLine(stdoutLines: List<String>): String {
      return stdoutLines.lastOrNull { it.isNotBlank() } ?: throw ExecutionException(DockerBundle.message("DockerComposeCli.error.cant.find.version.in.output", stdoutLines.joinToString("\n")))
    }
  }
}
