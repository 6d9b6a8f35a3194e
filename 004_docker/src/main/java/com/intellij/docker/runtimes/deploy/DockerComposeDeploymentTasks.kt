package com.intellij.docker.runtimes.deploy

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.isContainsContainers
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import com.intellij.remoteServer.util.ServerRuntimeException
import java.io.File

/**
 * The variable Compose reads the project name from.
 */
private const val COMPOSE_PROJECT_NAME = "COMPOSE_PROJECT_NAME"

/** The task's compose files in `-f` order: the main file, then the secondary ones (relative ones in the project folder). */
internal fun getComposeFiles(task: DeploymentTask<DockerDeploymentConfiguration>): List<File> {
  val configuration = task.configuration
  // A blank main path is dropped: main "" with secondary "a.yml" and "b.yml" gives a.yml, b.yml.
  return (listOfNotNull(configuration.sourceFilePath?.takeIf { it.isNotBlank() }) + configuration.secondarySourceFiles)
    .map { com.intellij.docker.resolvePath(task.project, it)?.toFile() ?: File(it) }
}

/** Compose runs in the folder of the first compose file. */
@Throws(ServerRuntimeException::class)
internal fun computeWorkingDir(composeFiles: List<File>): File =
  composeFiles.firstOrNull()?.absoluteFile?.parentFile
  ?: throw ServerRuntimeException(DockerBundle.message("DockerComposeDeployer.error.no.compose.file"))

/** The environment variables the task sets for the compose commands, in their order. */
internal fun getTaskEnvironment(task: DeploymentTask<DockerDeploymentConfiguration>): Map<String, String> =
  task.configuration.envVars.associateTo(LinkedHashMap()) { it.name to it.value }

/**
 * The project name the deployment uses: the configured one, else COMPOSE_PROJECT_NAME among the task's variables,
 * else what Compose would take from the env files, the process environment or the work directory's name.
 */
@Suppress("UNUSED_PARAMETER")
internal fun computeComposeProjectName(task: DeploymentTask<DockerDeploymentConfiguration>,
                                       context: DockerRuntimeContext,
                                       composeFiles: List<File>,
                                       workDirectory: File): String {
  val configuration = task.configuration
  // Blank counts as unset at every step: a configured " " with COMPOSE_PROJECT_NAME=web gives
  // "web".
  return configuration.composeProjectName.takeIf { it.isNotBlank() }
         ?: getTaskEnvironment(task)[COMPOSE_PROJECT_NAME]?.takeIf { it.isNotBlank() }
         ?: ComposeApplicationRuntime.computeEnvVarAwareProjectName(workDirectory.toPath(), configuration.envFilePaths)
}

@Throws(ServerRuntimeException::class)
fun DeploymentTask<DockerDeploymentConfiguration>.computeComposeProjectName(context: DockerRuntimeContext): String {
  val composeFiles = getComposeFiles(this)
  // The first file is made absolute first, so a bare "compose.yml" still has a folder. With no
  // compose files this throws before any name is worked out.
  return computeComposeProjectName(this, context, composeFiles, computeWorkingDir(composeFiles))
}

/**
 * Whether the deployment restarts its services instead of running `up`: it names services, asks Compose not to
 * recreate containers, and each named service already has containers in the project. `up` would leave those
 * containers as they are, while a redeploy is meant to restart them.
 */
internal fun shouldRestartOnDeploy(deployInfo: DockerComposeDeployer.DeployInfo,
                                   composeProjectName: String,
                                   context: DockerRuntimeContext): Boolean {
  // Without named services, or without the no-recreate option, the deployment always runs up.
  if (deployInfo.services.isEmpty() || !deployInfo.deployment.isUpNoRecreate) return false
  // A set, so each named service is checked against it directly.
  val servicesWithContainers = context.runtimesManager.findComposeServices(composeProjectName)
    .filter { it.isContainsContainers }
    .mapTo(HashSet()) { it.serviceName }
  // Every named service must already have containers; a single service without any means up.
  return deployInfo.services.all { it in servicesWithContainers }
}

internal val logger: Logger = Logger.getInstance(DockerComposeDeployer::class.java)
