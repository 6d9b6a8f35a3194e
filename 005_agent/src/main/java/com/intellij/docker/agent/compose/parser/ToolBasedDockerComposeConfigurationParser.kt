/*
 * Parses a Compose configuration by running the `config` command through a Cli and turning its
 * stdout into a DockerComposeConfiguration. Every public entry point reaches doParseBean. It first
 * asks for the profile list, then runs `config` again with each profile enabled, so services that
 * belong to profiles are included. Commands run in the first compose file's directory, must finish
 * within 60 seconds, and a nonzero exit becomes an IOException.
 */
package com.intellij.docker.agent.compose.parser

import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.util.safeCatching
import java.io.IOException
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class ToolBasedDockerComposeConfigurationParser(private val cli: Cli) : DockerComposeConfigurationParser {

  private suspend fun Cli.runDockerComposeConfig(
    files: List<String>,
    envFilePaths: List<String>,
    argsForCompose: List<String> = emptyList(),
    argsForConfig: List<String> = emptyList(),
  ): List<String> {
    val cli = this
    val processArgs = buildList {
      // Only a DockerCli gets the `compose` prefix. For example, files [a.yml] with no env files
      // gives `compose --file a.yml config`, while other Cli kinds get `--file a.yml config`.
      if (cli is DockerCli) add("compose")
      files.forEach { file -> addAll(listOf("--file", file)) }
      envFilePaths.forEach { envFilePath -> addAll(listOf("--env-file", envFilePath)) }
      addAll(argsForCompose)
      add("config")
      addAll(argsForConfig)
    }

    val process = try {
      // Run the command from the directory of the first compose file.
      cli.execAsyncWithResult(processArgs, workDirectory = Paths.get(files.first()).parent.toString())
    }
    catch (e: ApiTaskException) {
      // Wrapping the exception means callers of this helper only see IOException for start-up and
      // exit failures.
      throw IOException(e)
    }

    // Each `docker compose` command we run has a timeout of 60 seconds.
    val processResult = withTimeout(60_000L) { process.processOutput() }

    if (processResult.exitCode != 0) {
      throw IOException("Process `${cli.exePath} ${processArgs.joinToString(" ")}` failed ${processResult.stdErr.joinToString("\n")}")
    }

    // Stderr output on a successful exit is only logged and never fails the call.
    if (processResult.stdErr.isNotEmpty()) {
      LOG.warn("""
            Process wrote something into stderr, may be precursor of a problem. ${processResult.stdErr.joinToString("\n")}
          """.trimIndent())
    }

    return processResult.stdOut
  }

  override suspend fun parseBean(
    dockerComposeFilePaths: List<String>,
  ): DockerComposeConfiguration? =
    parseBean(dockerComposeFilePaths, emptyList())

  override suspend fun parseBean(
    dockerComposeAndEnvFilePaths: Pair<List<String>, List<String>>,
  ): DockerComposeConfiguration? {
    val dockerComposeFilePaths = dockerComposeAndEnvFilePaths.first
    val envFilePaths = dockerComposeAndEnvFilePaths.second

    return parseBean(dockerComposeFilePaths, envFilePaths)
  }

  override suspend fun parse(dockerComposeFilePaths: List<String>,
                             envFilePaths: List<String>): DockerComposeConfiguration? {
    // Unlike parseBean, this path does not log an empty file list.
    return cli.doParseBean(dockerComposeFilePaths, envFilePaths)
  }

  suspend fun parseBean(
    dockerComposeFilePaths: List<String>,
    envFilePaths: List<String>
  ) : DockerComposeConfiguration? {
    // An empty list is only logged, and the call still continues into doParseBean.
    if (dockerComposeFilePaths.isEmpty()) {
      LOG.error("Got empty dockerComposeFilePatchs")
    }
    return cli.doParseBean(dockerComposeFilePaths, envFilePaths)
  }

  private suspend fun Cli.doParseBean(
    dockerComposeFilePaths: List<String>,
    envFilePaths: List<String>
  ): DockerComposeConfiguration {
    // Get the list of all the profiles and enable each of them when running `docker compose config`.
    val profiles = safeCatching {
      // Any failure here falls back to no profiles, so the main run still happens. Blank lines are
      // dropped: output [dev, "", test] gives profileArgs [--profile, dev, --profile, test].
      runDockerComposeConfig(dockerComposeFilePaths, envFilePaths, argsForConfig = listOf("--profiles"))
        .filter { it.isNotBlank() }
    }.getOrDefault(emptyList())
    val profileArgs = profiles.flatMap { profile -> listOf("--profile", profile) }

    // Profile flags go in as compose-level args, before `config`. The output lines are joined back
    // into one text.
    val config = runDockerComposeConfig(dockerComposeFilePaths, envFilePaths, profileArgs).joinToString("\n")

    // Bean conversion runs on Dispatchers.IO
    return withContext(Dispatchers.IO) {
      config.toBean()
    }
  }

  // Get the logger object
  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(ToolBasedDockerComposeConfigurationParser::class.java)
  }
}
