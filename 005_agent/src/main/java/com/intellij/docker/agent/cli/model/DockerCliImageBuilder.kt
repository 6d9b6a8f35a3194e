package com.intellij.docker.agent.cli.model

import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.DockerImageBuilderResult
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter.Companion.messagesPrinter
import kotlin.coroutines.coroutineContext

/** Builds images by running the docker CLI. */
interface DockerCliImageBuilder : DockerImageBuilder<DockerImageBuilderResult> {
  /**
   * Runs `docker <args>` in [contextFolder] with [envs]; its output goes to the printer of the coroutine context.
   * The result is the image the first `-t`/`--tag` names, read back from the engine.
   */
  class Default(
    private val cli: DockerCli,
    private val args: List<String>,
    private val envs: Map<String, String> = emptyMap(),
    private val contextFolder: String? = null,
  ) : DockerCliImageBuilder {
    override suspend fun build(): DockerImageBuilderResult {
      val printer = coroutineContext.messagesPrinter
      // Without a printer in the coroutine context, the build output is dropped.
      val result = cli.execAsyncWithResult(args, envs, handleOutput = { printer?.printInfo(it) }, workDirectory = contextFolder).await()
      // A nonzero exit fails the build, and the message carries the command line and its stderr.
      check(result.exitCode == 0) { "`docker ${args.joinToString(" ")}` failed with exit code ${result.exitCode}: ${result.stdErr.joinToString("\n")}" }
      // Tags given as "-t X" or "--tag X" come first, then the "--tag=X" forms. For example,
      // ["build", "-t", "a", "--tag=b", "."] gives ["a", "b"], and "a" is the one inspected.
      val tags = args.withIndex().filter { (i, _) -> i > 0 && args[i - 1] in listOf("-t", "--tag") }.map { it.value } +
                 args.filter { it.startsWith("--tag=") }.map { it.substringAfter("=") }
      // At least one tag is required, because the built image is found again through the first
      // tag.
      val id = cli.execAsyncWithResult(listOf("image", "inspect", "--format", "{{.Id}}", tags.firstOrNull() ?: error("The build names no tag"))).await()
      check(id.exitCode == 0) { "Cannot find the built image ${tags.first()}" }
      // The image id is the first nonblank line that inspect prints.
      return DockerImageBuilderResult(id.stdOut.first { it.isNotBlank() }.trim(), tags)
    }
  }
}

/**
 * The `docker build` arguments of a Dockerfile deployment: file, tags, build args, custom options, then the context;
 * [presentPath] gives the text of a path (the preview shows them as the user typed them).
 */
fun DockerAgentDeploymentConfig.asDockerBuildCommandlineArgs(presentPath: (java.io.File) -> String = { it.path }): List<String> = buildList {
  // "-f" is added only when a Dockerfile is set.
  file?.let { add("-f"); add(presentPath(it)) }
  imageTags.forEach { add("-t"); add(it) }
  buildArgs.orEmpty().forEach { add("--build-arg"); add("${it.name}=${it.value}") }
  addAll(customBuildOptions.orEmpty())
  // The context is the custom folder, else the Dockerfile's folder, else "." when neither is
  // known. It must stay the last argument.
  add((customContextFolder ?: file?.parentFile)?.let(presentPath) ?: ".")
}
