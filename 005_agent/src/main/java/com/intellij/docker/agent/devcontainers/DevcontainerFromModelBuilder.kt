/*
 * Turns a dev container build config into a container on the engine. build resolves the model's
 * features first. Without features it hands the config straight to the subclass's
 * buildDevcontainer. With features it builds the base image through buildImage, lets
 * DevcontainerFeatureBuilder write a Dockerfile that installs the features on that image, and
 * rewrites config so the model builds from that Dockerfile; the feature builder is then cleaned
 * up. createDeploymentConfig is the shared helper that maps a config onto the engine's deployment
 * settings.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeatureBuilder
import com.intellij.docker.agent.devcontainers.feautures.resolveFeatures
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerLabel
import com.intellij.docker.agent.settings.DockerLabelImpl
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.agent.util.MD5
import java.io.File
import java.nio.file.Path
import kotlin.coroutines.coroutineContext

/**
 * Builds a dev container from its config: resolves the features, builds the image (with the features on top of it)
 * and creates the container; the kind of container (plain or compose) is up to the subclass.
 */
abstract class DevcontainerFromModelBuilder(
  config: DevcontainerBuildConfig,
  val strategy: DevcontainerBuildStrategy,
) {
  /**
   * buildDevcontainer reads this property, not a parameter, so build must assign each rewritten
   * copy before calling it.
   */
  var config: DevcontainerBuildConfig = config
    protected set

  abstract suspend fun buildDevcontainer(agent: DockerAgent, devcontainerDir: Path, pathMapper: DockerAgentPathMapper): Devcontainer

  /**
   * Called by build only when features resolve, to get the base image that the feature Dockerfile
   * is layered on.
   */
  abstract suspend fun buildImage(agent: DockerAgent, devcontainerDir: Path): DockerAgentImage

  /** Resolves the features; with features, builds the image first and then a Dockerfile that installs them on it. */
  suspend fun build(agent: DockerAgent, devcontainerDir: Path, pathMapper: DockerAgentPathMapper): Devcontainer {
    val featureSet = resolveFeatures(config.devcontainerJsonModel, devcontainerDir, coroutineContext)
    // A null feature set means there is nothing to install, so the model is built as written.
    if (featureSet == null) return buildDevcontainer(agent, devcontainerDir, pathMapper)

    // The resolved set goes into the model first, so the feature builder constructed on the next
    // line receives it through config.
    config = config.copy(devcontainerJsonModel = config.devcontainerJsonModel.copy(featureSet = featureSet))
    // buildImage runs before the feature builder exists, so the base image is built even if
    // setupDockerFile later yields nothing.
    val featureBuilder = DevcontainerFeatureBuilder(buildImage(agent, devcontainerDir), devcontainerDir, coroutineContext, agent, config)
    try {
      // With no Dockerfile, the container is built from the original image or build section; the
      // finally block still cleans up.
      val dockerFile = featureBuilder.setupDockerFile() ?: return buildDevcontainer(agent, devcontainerDir, pathMapper)
      val model = config.devcontainerJsonModel
      // The Build is created fresh, so the original build args, target and options are dropped;
      // only the feature Dockerfile and devcontainerDir as context remain.
      config = config.copy(devcontainerJsonModel = model.copy(image = null, build = DevcontainerJsonModel.Build(
        dockerfile = dockerFile.toString(), context = devcontainerDir.toString())))
      return buildDevcontainer(agent, devcontainerDir, pathMapper)
    }
    finally {
      // Runs on success, on the early return above and when buildDevcontainer throws.
      featureBuilder.cleanup()
    }
  }

  /**
   * The engine-side deployment of the model: its Dockerfile (relative to [devcontainerDir]) or image, the container's
   * labels, environment, mounts and run arguments; without `overrideCommand: false` the container idles with the
   * config's entrypoints.
   */
  protected fun createDeploymentConfig(config: DevcontainerBuildConfig, onlyImage: Boolean, devcontainerDir: Path): DockerAgentDeploymentConfig {
    val model = config.devcontainerJsonModel
    val build = model.build
    val dockerFile = build?.dockerfile?.let { devcontainerDir.resolve(it).normalize().toFile() }
    // Same folder and name give the same tag, e.g. "jb-devcontainer-<hash>:latest"; a null name is
    // concatenated as the text "null".
    val tag = if (dockerFile != null) "jb-devcontainer-${MD5.getHash(devcontainerDir.toString() + model.name)}:latest"
    else model.image ?: error("devcontainer.json has neither \"image\" nor \"build.dockerfile\"")
    // A missing or true overrideCommand overrides; false keeps the image's command unless the
    // config brings its own entrypoints.
    val override = model.overrideCommand != false || config.entrypoints.isNotEmpty()
    val runOptions = buildList {
      // Non-bind mounts become run options, e.g. a readonly volume "cache" at "/c" gives "--mount"
      // "type=volume,source=cache,target=/c,readonly"; bind mounts go to volumeBindings instead.
      model.mounts.orEmpty().plus(listOfNotNull(model.workspaceMount)).filter { it.type != "bind" }.forEach {
        add("--mount"); add(listOfNotNull("type=${it.type}", it.source?.let { s -> "source=$s" }, "target=${it.target}", "readonly".takeIf { _ -> it.readonly }).joinToString(","))
      }
      model.capAdd.orEmpty().forEach { add("--cap-add"); add(it) }
      model.securityOpt.orEmpty().forEach { add("--security-opt"); add(it) }
      if (model.privileged == true) add("--privileged")
      if (model.init == true) add("--init")
      model.containerUser?.let { add("--user"); add(it) }
      // Drops both "--platform=x" and the pair "--platform x", e.g.
      // ["--platform","linux/amd64","-e","A"] leaves ["-e","A"]; the platform reaches the
      // deployment only through customBuildOptions.
      model.runArgs.orEmpty().let { args -> addAll(args.filterIndexed { i, a -> !a.startsWith("--platform") && args.getOrNull(i - 1) != "--platform" }) }
    }
    return object : DockerAgentDeploymentConfig {
      override val file: File? = dockerFile
      override fun sourceType() = if (dockerFile != null) DockerAgentDeploymentConfig.DOCKERFILE_SOURCE else DockerAgentDeploymentConfig.IMAGE_SOURCE
      override val imageTags = arrayOf(tag)
      override val isBuildImageOnly = onlyImage
      /**
       * build.context resolved against devcontainerDir, else the Dockerfile's own folder, else
       * null for an image source.
       */
      override val customContextFolder: File? = build?.context?.let { devcontainerDir.resolve(it).normalize().toFile() } ?: dockerFile?.parentFile
      override val buildArgs: Array<DockerEnvVar> = build?.args.orEmpty().map { (k, v) -> DockerEnvVarImpl(k, v) }.toTypedArray()
      /**
       * E.g. target "dev" and runArgs "--platform linux/arm64" give
       * ["--target=dev","--platform=linux/arm64"], followed by build.options.
       */
      override val customBuildOptions: Array<String> =
        (listOfNotNull(build?.target?.let { "--target=$it" }, getPlatform(model)?.let { "--platform=$it" }) + build?.options.orEmpty()).toTypedArray()
      override val labels: Array<DockerLabel> = config.labels.map { (k, v) -> DockerLabelImpl(k, v) }.toTypedArray()
      override val envVars: Array<DockerEnvVar> = model.containerEnv.orEmpty().map { (k, v) -> DockerEnvVarImpl(k, v) }.toTypedArray()
      /**
       * The default script prints a start message, exits with 0 on SIGTERM (15) and sleeps in a
       * loop so the container stays up; "-" becomes $0 for sh -c. config.overrideCommand replaces
       * these arguments.
       */
      override val entrypoint: Array<String>? = if (override) arrayOf("/bin/sh") else null
      override val command: Array<String>? =
        if (override) (config.overrideCommand ?: listOf("-c", "echo Container started\ntrap \"exit 0\" 15\nwhile sleep 1 & wait $!; do :; done", "-")).toTypedArray()
        else null
      override val volumeBindings: Array<DockerVolumeBinding> = model.mounts.orEmpty().plus(listOfNotNull(model.workspaceMount))
        .filter { it.type == "bind" }.map { DockerVolumeBindingImpl(it.target, it.source, it.readonly) }.toTypedArray()
      override val customRunOptions: Array<String> = runOptions.toTypedArray()
    }
  }
}
