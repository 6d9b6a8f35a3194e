/*
 * Supplies a deploy() that needs no caller-supplied image builder: it derives one from the
 * deployment's own config and agent.
 */
@file:JvmName("DockerAgentDeploymentKt")

package com.intellij.docker.agent

import com.intellij.docker.agent.cli.model.DockerCliImageBuilder
import com.intellij.docker.agent.cli.model.asDockerBuildCommandlineArgs
import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.DockerImageBuilderResult

suspend fun DockerAgentDeployment.deploy(): DockerAgentApplication.ContainerUpdateResult =
  deploy(getImageBuilder(config, agent))

/**
 * Env vars become a name-to-value map (empty when envVars is null; a duplicate name keeps its last
 * value). The context folder is customContextFolder, else the file's parent directory, else null.
 */
private suspend fun getImageBuilder(config: DockerAgentDeploymentConfig, agent: DockerAgent): DockerImageBuilder<DockerImageBuilderResult> =
  DockerCliImageBuilder.Default(
    args = listOf("build") + config.asDockerBuildCommandlineArgs(),
    envs = config.envVars?.associate { envVar -> Pair(envVar.name, envVar.value) }.orEmpty(),
    contextFolder = config.customContextFolder?.path ?: config.file?.parentFile?.path,
    cli = agent.cliFacade.docker()
  )
