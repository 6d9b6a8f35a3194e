/*
 * Builds devcontainers and their images by turning the build config into a deployment config and
 * running `docker buildx build` through the agent's CLI facade. Both public entry points go
 * through deployWithResult. buildDevcontainer deploys a full container and then looks it up again
 * by id to wrap it. buildImage stops after the image is built.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.cli.model.DockerCliImageBuilder
import com.intellij.docker.agent.cli.model.asDockerBuildCommandlineArgs
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import java.nio.file.Path

class DockerDevcontainerFromModelBuilder(
  config: DevcontainerBuildConfig,
  strategy: DevcontainerBuildStrategy,
) : DevcontainerFromModelBuilder(config, strategy) {

  override suspend fun buildDevcontainer(
    agent: DockerAgent,
    devcontainerDir: Path,
    pathMapper: DockerAgentPathMapper,
  ): Devcontainer {
    // real building is delegated to the docker CLI agent
    val result = deployWithResult(onlyImage = false, agent, pathMapper, devcontainerDir)
    // A result without a created container fails here rather than returning a partial
    // devcontainer.
    val containerId = result.createdAgentContainer?.containerId
                      ?: error("Cannot create devcontainer")
    // getOrThrow rethrows a failed lookup, while a lookup that finds nothing yields null and gets
    // its own error below.
    val agentContainer = agent.findContainer(id = containerId).getOrThrow()
    return agentContainer?.let { Devcontainer.asDevcontainer(it) }
           ?: error("Cannot find devcontainer with id: $containerId")
  }

  override suspend fun buildImage(
    agent: DockerAgent,
    devcontainerDir: Path,
  ): DockerAgentImage {
    // real building is delegated to the docker CLI agent
    // identity path mapper: paths are passed as is
    val pathMapper = DockerAgentPathMapper { it }
    // With onlyImage set, only the image from the result is used.
    return deployWithResult(onlyImage = true, agent, pathMapper, devcontainerDir).agentImage ?: error("Cannot create image")
  }

  private suspend fun deployWithResult(
    onlyImage: Boolean,
    agent: DockerAgent,
    pathMapper: DockerAgentPathMapper,
    devcontainerDir: Path,
  ): DockerAgentApplication.ContainerUpdateResult {
    val deploymentConfig = createDeploymentConfig(config, onlyImage, devcontainerDir)
    // The build flags come from the same deploymentConfig that is deployed, and devcontainerDir
    // serves as the build context.
    val dockerImageBuilder = DockerCliImageBuilder.Default(
      cli = agent.cliFacade.docker(),
      args = listOf("buildx", "build") + deploymentConfig.asDockerBuildCommandlineArgs(),
      contextFolder = devcontainerDir.toString(),
    )
    return agent.createDeployment(deploymentConfig, pathMapper).deploy(dockerImageBuilder)
  }
}
