package com.intellij.docker.runtimes.deploy

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.agent.deploy
import com.intellij.docker.createPathMapper
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.resolveFile
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerImageRuntimeImpl
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import com.intellij.remoteServer.util.ServerRuntimeException
import com.intellij.util.execution.ParametersListUtil
import java.util.function.Supplier
import kotlinx.coroutines.withContext

/**
 * Deploys a Dockerfile or image run configuration: builds the image (or finds and pulls it by name), then runs
 * the container from it, unless only the image is wanted. Build output goes to the deferred runtime's log.
 */
class DockerContainerOrImageDeployer(
  private val context: DockerRuntimeContext,
  internal val task: DeploymentTask<DockerDeploymentConfiguration>,
) : DockerDeployer<DockerRuntimeBase> {

  private val isImageSource: Boolean get() = task.source.type is DockerImageDeploymentSourceType

  /** A Dockerfile deployment shows its build log; an image deployment the default tab. */
  override fun getTabTitle(): Supplier<String>? =
    if (isImageSource) null else DockerBundle.messagePointer("DockerBuildLogTab.title")

  override suspend fun deploy(promise: DockerDeferredRuntime<DockerRuntimeBase>, displayName: String): DockerRuntimeBase {
    val configuration = task.configuration
    val project = task.project
    // Any source type other than an image is built as a Dockerfile.
    val sourceType = if (isImageSource) DockerAgentSourceType.IMAGE else DockerAgentSourceType.DOCKERFILE
    val sourceFile = resolveFile(project, configuration.sourceFilePath.orEmpty())
    val config = DockerContainerOrImageDeployerDockerAgentDeploymentConfigClosure(sourceFile, configuration, this, sourceType)
    val deployment = context.agent.createDeployment(config, context.serverConfiguration.createPathMapper(project))
    // The pipe is the messages printer of the deployment, so the build and pull output lands in its log
    val result = withContext(promise.pipe) { deployment.deploy() }

    // When the deployment created a container, the result is that container's application, and no
    // image is looked up.
    result.createdAgentContainer?.let { return DockerApplicationRuntime(context, it, project) }
    // The image in the result is used first. Otherwise it is looked up by id, and a failed or
    // empty lookup ends the deploy with the no-image error.
    val image = result.agentImage
                ?: context.agent.findImageByIdOrTag(result.imageId).getOrNull()
                ?: throw ServerRuntimeException(DockerBundle.message("DockerContainerOrImageDeployer.error.no.image", result.imageId))
    return DockerImageRuntimeImpl(context, image, project)
  }

  companion object {
    /** A command line as typed in the configuration split into arguments; null when nothing is typed. */
    fun parseToCommandLine(commandLine: String?): Array<String>? =
      commandLine?.takeIf { it.isNotBlank() }?.let { ParametersListUtil.parseToArray(it) }
  }
}
