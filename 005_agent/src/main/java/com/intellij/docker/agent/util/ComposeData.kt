package com.intellij.docker.agent.util

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.parser.ToolBasedDockerComposeConfigurationParser
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** The version of the compose tool that made a container (its `com.docker.compose.version` label). */
sealed interface ComposeVersion

data class DockerComposeVersion(val version: Version) : ComposeVersion

/** The label is missing or is not a version. */
data object UnknownComposeVersion : ComposeVersion

/** What the compose labels of a container say: its project and service, the tool's version, its files and folder. */
data class DockerComposeData(
  val project: String,
  val service: String,
  val version: ComposeVersion,
  val workingDir: String?,
  val configFiles: List<String>,
)

/** Null for a container that compose did not make (no project or no service label). */
fun DockerAgentContainer.getComposeData(): DockerComposeData? {
  val labels = containerLabels
  val project = labels["com.docker.compose.project"] ?: return null
  val service = labels["com.docker.compose.service"] ?: return null
  /**
   * A version label that can't be parsed gives UnknownComposeVersion, just like a missing one.
   */
  val version = labels["com.docker.compose.version"]?.let { Version.from(it) }?.let { DockerComposeVersion(it) } ?: UnknownComposeVersion
  /**
   * The label is comma-separated: "a.yml, b.yml," gives ["a.yml", "b.yml"].
   */
  val configFiles = labels["com.docker.compose.project.config_files"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
  return DockerComposeData(project, service, version, labels["com.docker.compose.project.working_dir"], configFiles)
}

/** Compose writes the working-folder and config-files labels since 1.25.0; older (or unknown) tools don't. */
fun isComposeFilesLabelSupported(version: ComposeVersion): Boolean =
  version is DockerComposeVersion && version.version >= Version(1, 25, 0)

/** The container's compose files as paths, relative ones resolved against the project's working folder. */
fun resolveFiles(composeData: DockerComposeData): List<Path> = composeData.configFiles.map { file ->
  val path = Path.of(file)
  // Without a working folder a relative path stays relative, so it resolves against this process's
  // working directory.
  if (path.isAbsolute || composeData.workingDir == null) path else Path.of(composeData.workingDir).resolve(path)
}

/** Null for a null or empty path. */
fun nullize(path: Path?): Path? = if (path == null || path.toString().isEmpty()) null else path

/** The first container of the engine that [predicate] accepts, waited for (polling) up to [timeoutMillis]. */
suspend fun waitForContainer(agent: DockerAgent, timeoutMillis: Long = 120_000, predicate: (DockerAgentContainer) -> Boolean): DockerAgentContainer =
  withTimeout(timeoutMillis) {
    while (true) {
      // A failed listing counts as no match; polling continues until withTimeout throws.
      agent.obtainContainers().getOrNull()?.firstOrNull(predicate)?.let { return@withTimeout it }
      delay(500)
    }
    // Never reached; it gives the lambda the container type.
    @Suppress("UNREACHABLE_CODE") error("unreachable")
  }

/** The merged configuration of compose [files] as `docker compose config` gives it. */
suspend fun composeConfig(cli: DockerCli, files: List<String>, workingDir: String): DockerComposeConfiguration =
  ToolBasedDockerComposeConfigurationParser(cli).parseBean(files) ?: error("No compose configuration in $files ($workingDir)")
