/*
 * Generates a Dockerfile that layers devcontainer features on top of an existing image.
 * setupDockerFile first copies each feature's cached files into a temp directory, each with a
 * generated wrapper script. It builds that directory into a scratch image whose tag is derived
 * from the devcontainer directory and the feature refs. It then reads passwd entries from the
 * target image and writes a Dockerfile into devcontainerDir that starts FROM that image, copies
 * the feature files out of the scratch image, sets environment variables and runs each wrapper as
 * root. cleanup removes only that generated Dockerfile.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerDeploymentConfig
import com.intellij.docker.agent.cli.model.DockerCliImageBuilder
import com.intellij.docker.agent.cli.model.asDockerBuildCommandlineArgs
import com.intellij.docker.agent.devcontainers.DevcontainerBuildConfig
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.getPlatform
import com.intellij.docker.agent.devcontainers.model.DevcontainerFeature
import com.intellij.docker.agent.eel.DockerEel
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.util.MD5
import org.apache.commons.io.FileUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext

internal class DevcontainerFeatureBuilder(
  private val image: DockerAgentImage,
  private val devcontainerDir: Path,
  private val agent: DockerAgent,
  config: DevcontainerBuildConfig,
  private val proxy: DevcontainerDataExchangeProxy,
) {
  private val model: DevcontainerJsonModel = config.devcontainerJsonModel
  /**
   * Assigned by createBaseImageFiles; every later path inside the scratch build context is
   * resolved against it, so it must be set before feature files or the base Dockerfile are
   * written.
   */
  private var tempPath: Path? = null
  /**
   * Kept so cleanup can delete the generated Dockerfile; it stays null until
   * createSubstitutedDockerFile has run.
   */
  private var substitutedDockerFile: Path? = null

  /**
   * Builds the default remote proxy from the messages printer found in the given coroutine
   * context.
   */
  constructor(
    image: DockerAgentImage,
    devcontainerDir: Path,
    coroutineContext: CoroutineContext,
    agent: DockerAgent,
    config: DevcontainerBuildConfig,
  ) : this(image, devcontainerDir, agent, config, DevcontainerDataExchangeProxy.RemoteProxy(DevcontainerDataExchangeProxy.getCurrMessagesPrinter(coroutineContext)))

  /**
   * Returns null without building or writing anything when the model declares no features;
   * otherwise the order is fixed: write the context, build the scratch image, then write the
   * Dockerfile that copies from it.
   */
  suspend fun setupDockerFile(): Path? {
    val features = model.featureSet?.features
    if (features.isNullOrEmpty()) return null

    createBaseImageFiles()
    val baseDockerFile = Path.of(tempPath.toString(), BASE_DOCKERFILE).toFile()

    val baseImageName = getBaseImageName()
    createImage(baseImageName, baseDockerFile)

    // Uses the first repo tag, then the first repo digest, and finally the image id.
    val imageName = (image.image.repoTags?.firstOrNull() ?: image.image.repoDigests?.firstOrNull() ?: image.image.id)
    return createSubstitutedDockerFile(imageName)
  }

  fun cleanup() {
    substitutedDockerFile?.let { Files.deleteIfExists(it) }
  }

  /**
   * The same directory and the same feature refs in the same order give the same tag.
   * getExtendedDockerContent calls this again, so both calls must produce the same name for COPY
   * --from to find the image.
   */
  private fun getBaseImageName(): String {
    val content = buildString {
      append(devcontainerDir.toString())
      model.featureSet?.features?.forEach { feature -> append(feature.ref) }
    }
    return BASE_IMAGE_PREFIX + "-" + MD5.getHash(content)
  }

  private suspend fun createImage(imageName: String, dockerFile: File) {
    val printer = proxy.getPrinter()
    printer.printInfo(DockerAgentBundle.message("devcontainers.feature.creating.base.image", imageName))
    val config = DockerDeploymentConfig.FromFile(file = dockerFile, tags = arrayOf(imageName))
    val runPlatform = getPlatform(model)
    // Produces "build", then the file and tag arguments from config, and "--platform=<value>" only
    // when the model specifies a platform.
    val options = ArrayList<String>().apply {
      add("build")
      addAll(config.asDockerBuildCommandlineArgs())
      runPlatform?.let { add("--platform=$it") }
    }
    val imageBuilder =
      DockerCliImageBuilder.Default(agent.cliFacade.docker(), options, emptyMap(), dockerFile.parentFile.path)
    imageBuilder.build()
  }

  private suspend fun createBaseImageFiles() {
    val facade = DockerEel.getFacade(devcontainerDir)
    tempPath = facade.createTempDir("devcontainer-features-image-temp-")
    model.featureSet?.features?.forEach { f ->
      createFeatureFiles(f)
    }
    createBaseDockerfile()
  }

  /**
   * When the cache path or install.sh is missing, an error is printed and only this feature is
   * skipped; the build continues with the others.
   */
  private fun createFeatureFiles(f: DevcontainerFeature) {
    val cachePath = f.cachePath

    if (cachePath == null) {
      proxy.getPrinter().printError(DockerAgentBundle.message("devcontainers.feature.installation.data.not.found", f.ref.id))
      return
    }

    val destPath = Path.of(tempPath.toString(), f.featureFolderName)
    FileUtils.forceMkdir(destPath.toFile())

    val installScript = Path.of(cachePath.toString(), "install.sh")
    if (!Files.exists(installScript)) {
      proxy.getPrinter().printError(DockerAgentBundle.message("devcontainers.feature.install.script.is.missing", f.ref.id))
      return
    }

    // The whole cached feature directory is copied first, and then the wrapper script is written
    // into the same folder.
    FileUtils.copyDirectory(File(cachePath), destPath.toFile())
    createInstallScriptWrapper(f, destPath)
  }

  private fun createBaseDockerfile() {
    val content = buildString {
      // The scratch image only carries files: the entire temp directory ends up under
      // FEATURE_SETUP_DIR.
      append("FROM scratch\nCOPY . $FEATURE_SETUP_DIR")
    }
    Files.write(Path.of(tempPath.toString(), BASE_DOCKERFILE), content.toByteArray(Charsets.UTF_8))
  }

  private fun createInstallScriptWrapper(f: DevcontainerFeature, destPath: Path) {
    val scriptPath = Path.of(destPath.toString(), WRAPPER_SCRIPT)
    val scriptContent = buildString {
      // The wrapper exports the feature's options as environment variables before running
      // install.sh from its own folder, which the RUN step enters with cd.
      appendLine("echo Installing ${f.config.id} feature...")
      f.featureEnv?.forEach {
        appendLine("export ${it.name}=${it.value.wrapEnvValue()}")
      }
      appendLine("chmod +x ./install.sh")
      append("./install.sh")
    }
    Files.write(scriptPath, scriptContent.toByteArray(Charsets.UTF_8))
  }

  private fun getExtendedDockerContent(userData: Map<String, DevcontainerUserDataReader.PwdEntry>): String {
    val content = buildString {
      appendLine("COPY --from=${getBaseImageName()} $FEATURE_SETUP_DIR $FEATURE_SETUP_DIR/")
      model.containerEnv?.asDockerfileEnvs()?.let {
        appendLine(it)
      }
      getUserEnv(model, userData)?.asDockerfileEnvs()?.let {
        appendLine(it)
      }
      // Each feature, in featureSet order, gets its own containerEnv lines, a switch to root, and
      // a RUN step that makes its folder readable and runs its wrapper.
      model.featureSet?.features?.forEach { f ->
        val featurePath = "$FEATURE_SETUP_DIR/${f.featureFolderName}"
        appendLine()
        f.config.containerEnv?.asDockerfileEnvs()?.let {
          appendLine(it)
        }
        appendLine("USER root")
        append(
          """
        RUN chmod -R 0755 $featurePath \
        && cd $featurePath \
        && chmod +x ./$WRAPPER_SCRIPT \
        && ./$WRAPPER_SCRIPT
      """.trimIndent())
      }
    }
    return content
  }

  private suspend fun createSubstitutedDockerFile(baseImageName: String): Path {
    val reader = DevcontainerUserDataReader(agent.dockerClient)
    // Passwd entries are keyed by user name and supply the home directories used by getUserEnv.
    val userData = reader.getPwdEntries(baseImageName)

    // The file name is fixed, so each run overwrites the Dockerfile written by the previous one.
    val path = Path.of(devcontainerDir.toString(), ".features.temp.dockerfile")
    val content = buildString {
      appendLine("FROM $baseImageName")
      append(getExtendedDockerContent(userData))
    }
    Files.write(path, content.toByteArray(Charsets.UTF_8))
    substitutedDockerFile = path
    return path
  }

  private fun getUserEnv(
    model: DevcontainerJsonModel,
    userData: Map<String, DevcontainerUserDataReader.PwdEntry>,
  ): Map<String, String>? {
    val env: MutableMap<String, String> = LinkedHashMap()

    val containerUser = model.containerUser
    containerUser?.let {
      env["_CONTAINER_USER"] = containerUser
      userData[containerUser]?.directory?.let {
        env["_CONTAINER_USER_HOME"] = it
      }
    }

    // remoteUser falls back to containerUser. For example, with containerUser "vscode" and no
    // remoteUser, both _CONTAINER_USER and _REMOTE_USER are set to vscode. The home variables are
    // added only when the image has a passwd entry for that user.
    val remoteUser = model.remoteUser ?: model.containerUser
    remoteUser?.let {
      env["_REMOTE_USER"] = remoteUser
      userData[remoteUser]?.directory?.let {
        env["_REMOTE_USER_HOME"] = it
      }
    }

    // Returns null when no user is known, so no user ENV lines are emitted.
    return env.takeIf { it.isNotEmpty() }
  }

  companion object {
    const val WRAPPER_SCRIPT = "devcontainer-feature-setup.sh"
    const val FEATURE_SETUP_DIR = "/tmp/jb-devcontainer-features"
    const val BASE_DOCKERFILE = "Dockerfile.features"
    const val BASE_IMAGE_PREFIX = "jb-devcontainer-features"
  }
}
