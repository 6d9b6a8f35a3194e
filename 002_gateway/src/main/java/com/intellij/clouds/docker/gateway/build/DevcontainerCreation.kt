package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerHighLevelHostAccessor
import com.intellij.clouds.docker.gateway.effectiveConfig
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.intellij.clouds.docker.gateway.executor.DevcontainerCommandExecutor
import com.intellij.docker.DockerAgentPathMapperImpl
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.DevcontainerBuildingFacade
import com.intellij.docker.agent.devcontainers.buildStrategy.BuildDevcontainerFromLocalDataWithMountSources
import com.intellij.docker.agent.devcontainers.buildStrategy.BuildDevcontainerFromRemoteDataWithSourcesFromGit
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.agent.devcontainers.buildStrategy.GitCloneSourcesProvider
import com.intellij.openapi.project.Project

/** Where the sources go in the container when devcontainer.json names no workspace folder. */
internal const val DEFAULT_REMOTE_DIR: String = "/workspaces"

/** The image of the helper containers that copy cloned sources into a volume (a shell and tar are all they need). */
internal const val GIT_HELPER_IMAGE: String = "busybox:latest"

/**
 * Builds the dev container the context describes (local sources mounted, or a git repository cloned into a volume),
 * runs its lifecycle commands up to `waitFor` and stores it in the context.
 */
suspend fun createDevcontainer(context: DevcontainerDeployContext, agent: DockerAgent, project: Project?): Devcontainer {
  val localData = context.buildFromLocalSources
  val gitData = context.gitData
  // Local sources take precedence when both are given, and the git data then goes with the mounted
  // build. Having neither throws IllegalStateException.
  val strategy: DevcontainerBuildStrategy = when {
    localData != null -> BuildDevcontainerFromLocalDataWithMountSources(agent, localData, DEFAULT_REMOTE_DIR, gitData)
    gitData != null -> BuildDevcontainerFromRemoteDataWithSourcesFromGit(agent, gitData, GitCloneSourcesProvider(agent, gitData, GIT_HELPER_IMAGE),
                                                                          GIT_HELPER_IMAGE, DEFAULT_REMOTE_DIR)
    else -> error("Neither local sources nor a git repository are given for the dev container")
  }
  val pathMapper = DockerAgentPathMapperImpl(project, context.effectiveConfig.configuration)
  // Lifecycle commands after `waitFor` keep running in the plug-in's scope, not in the caller's.
  val devcontainer = DevcontainerBuildingFacade.buildDevcontainer(agent, strategy, pathMapper, DockerMainCoroutineScopeHolder.getInstance())
  // The built container is kept in the context as well as returned.
  context.devcontainer = devcontainer
  return devcontainer
}

/**
 * Builds the dev container, then deploys the connector's worker into it; the context's gateway strategy is initialized
 * from the container and its worker is returned with the executor that reaches the container.
 */
suspend fun createDevcontainerAndFinalizeGatewayContextPreparation(context: DevcontainerDeployContext, agent: DockerAgent, project: Project?): DockerHighLevelHostAccessor {
  val devcontainer = createDevcontainer(context, agent, project)
  // The gateway strategy needs the built container, so it can only be initialized after the build.
  context.initializeFrom(devcontainer, context.effectiveConfig)
  // A missing worker throws IllegalStateException, but only after the container has already been
  // built.
  val worker = context.getGatewayStrategy().hostAccessor ?: error("The connector's worker cannot be deployed into the dev container")
  // A worker that already carries its executor is returned as is; any other worker is wrapped with
  // an executor for this container.
  return worker as? DockerHighLevelHostAccessor ?: DockerHighLevelHostAccessor(DevcontainerCommandExecutor(devcontainer, context.effectiveConfig), worker)
}
