/*
 * Holds the settings for one Docker deployment and is persisted through the IntelliJ XML bean
 * serializer, whose annotations rename, skip or reshape some properties. Compose up and down
 * options live in two injected option objects: the class implements both interfaces by delegation
 * and also overrides each of their properties to forward reads and writes to those same objects.
 * Image tags are stored twice, as a trimmed joined string that is persisted and as a transient
 * split array rebuilt on every set. loadState keeps a preset source path when the loaded state has
 * none, and checkConfiguration passes validation to the deployment source type.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgentDeploymentConfig.PullImage
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerLinkImpl
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurationBase
import com.intellij.remoteServer.configuration.deployment.DeploymentSource
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType
import com.intellij.util.ArrayUtil
import com.intellij.util.xmlb.annotations.AbstractCollection
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Transient
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap
import org.jetbrains.annotations.ApiStatus

class DockerDeploymentConfiguration @JvmOverloads
constructor(private val myDownOptions: DockerComposeDownOptions = DockerComposeDownOptionsImpl(),
            private val myUpOptions: DockerComposeUpOptions = DockerComposeUpOptionsImpl()) : DeploymentConfigurationBase<DockerDeploymentConfiguration>(),
                                                                                              DockerComposeUpOptions by myUpOptions,
                                                                                              DockerComposeDownOptions by myDownOptions,
                                                                                              UserDataHolderEx by UserDataHolderBase() {
  var sourceFilePath: String? = null
  var contextFolderPath: String? = null
  var envFilePaths: List<String> = mutableListOf()

  @get:ApiStatus.Obsolete
  @set:ApiStatus.Obsolete
  @Deprecated("Use envFilePaths instead")
  var envFilePath: String?
    get() = envFilePaths.firstOrNull()
    set(path) {
      // A null path clears the list, and any other path replaces the whole list. For example,
      // paths [a, b] with "c" assigned become [c].
      envFilePaths = if (path == null) mutableListOf() else mutableListOf(path)
    }

  // Not serialized; it is derived from allImageTagsJoined by that property's setter, so assign
  // tags through the joined string.
  @get:Transient
  var separateImageTags: Array<String> = ArrayUtil.EMPTY_STRING_ARRAY

  var debugPort: Int? = null
  var entrypoint: String? = null
  var command: String? = null
  var isPublishAllPorts: Boolean = false

  // Persisted under the tag "commandLineOptions" instead of the property name, and the joined tags
  // below are persisted as "imageTag".
  @get:OptionTag("commandLineOptions")
  var runCliOptions: String? = null

  var buildCliOptions: String = ""
  var isAttachToContainerNeeded: Boolean = false

  @get:OptionTag("imageTag")
  var allImageTagsJoined: String = ""
    /**
     * Accepts multiple image tags joined in one string.
     */
    set(allTagsJoined) {
      // The input is trimmed before it is stored and before it is split.
      field = StringUtil.trim(allTagsJoined)
      // This reads the field that was just trimmed, so the array always comes from the same string
      // that gets persisted.
      separateImageTags = splitTags(allImageTagsJoined)
    }

  // Marked transient so the serializer does not treat this setter-like method as a property. It
  // goes through the allImageTagsJoined setter, so the split array is rebuilt as well.
  @Transient
  fun setTheOnlyImageTag(imageTag: String) {
    allImageTagsJoined = imageTag
  }

  var containerName: String? = null
    set(value) {
      // Every assigned name is trimmed, including names set by deserialization through this
      // setter.
      field = StringUtil.trim(value)
    }

  @get:AbstractCollection
  var portBindings: MutableList<DockerPortBindingImpl> = mutableListOf()

  @get:AbstractCollection
  var links: MutableList<DockerLinkImpl> = mutableListOf()

  @get:AbstractCollection
  var volumeBindings: MutableList<DockerVolumeBindingImpl> = mutableListOf()

  @get:AbstractCollection
  var envVars: MutableList<DockerEnvVarImpl> = mutableListOf()

  @get:AbstractCollection
  var buildArgs: MutableList<DockerEnvVarImpl> = mutableListOf()

  @get:XCollection
  var imagesToPullBeforeRun: MutableList<String> = mutableListOf()


  var showCommandPreview: Boolean = false
  // By default an image is pulled only when it is missing.
  var pullImage: PullImage = PullImage.MISSING

  public override fun loadState(state: DockerDeploymentConfiguration) {
    // The path is captured before super.loadState, because loading can overwrite sourceFilePath
    // with the state's value, including null.
    val mayBePresetPath: String? = sourceFilePath
    super.loadState(state)

    // A preset path survives only when the loaded state has no path. A preset "/a/compose.yml" is
    // kept if the state has none, and a loaded "/b/compose.yml" wins over it.
    if (mayBePresetPath != null && sourceFilePath == null) {
      sourceFilePath = mayBePresetPath
    }
  }

  @Throws(RuntimeConfigurationException::class)
  override fun checkConfiguration(server: RemoteServer<*>?, deploymentSource: DeploymentSource?, project: Project?) {
    // These asserts run only when assertions are enabled; otherwise a null source or project fails
    // later with a NullPointerException from the !! calls.
    assert(deploymentSource != null)
    assert(project != null)
    val type: DeploymentSourceType<*> = deploymentSource!!.getType()
    // Only singleton source types validate here, and other source types pass without checks.
    if (type is DockerSingletonDeploymentSourceType) {
      type.checkDeploymentConfiguration(project!!, this)
    }
  }

  // Returns an independent copy of the down options, so later changes to this configuration do not
  // affect it.
  fun copyComposeDownOptions(): DockerComposeDownOptions {
    return myDownOptions.makeCopy()
  }

  // Each up option is forwarded explicitly to myUpOptions, the same object that the interface
  // delegation uses, so both routes read and write one shared state.
  override var isBuildOnly: Boolean
    get() = myUpOptions.isBuildOnly
    set(value) {
      myUpOptions.isBuildOnly = value
    }

  override var isKeepExistingContainer: Boolean
    get() = myUpOptions.isKeepExistingContainer
    set(value) {
      myUpOptions.isKeepExistingContainer = value
    }

  override var isUpNoDeps: Boolean
    get() = myUpOptions.isUpNoDeps
    set(value) {
      myUpOptions.isUpNoDeps = value
    }

  override var isUpDetach: Boolean
    get() = myUpOptions.isUpDetach
    set(value) {
      myUpOptions.isUpDetach = value
    }

  override var isUpRemoveOrphans: Boolean
    get() = myUpOptions.isUpRemoveOrphans
    set(value) {
      myUpOptions.isUpRemoveOrphans = value
    }

  override var isNoLogPrefix: Boolean
    get() = myUpOptions.isNoLogPrefix
    set(value) {
      myUpOptions.isNoLogPrefix = value
    }

  override var isUpNoStart: Boolean
    get() = myUpOptions.isUpNoStart
    set(value) {
      myUpOptions.isUpNoStart = value
    }

  override var isUpNoBuild: Boolean
    get() = myUpOptions.isUpNoBuild
    set(value) {
      myUpOptions.isUpNoBuild = value
    }

  override var isUpForceRecreate: Boolean
    get() = myUpOptions.isUpForceRecreate
    set(value) {
      myUpOptions.isUpForceRecreate = value
    }

  override var isUpAttachDependencies: Boolean
    get() = myUpOptions.isUpAttachDependencies
    set(value) {
      myUpOptions.isUpAttachDependencies = value
    }

  override var isUpRenewAnonVolumes: Boolean
    get() = myUpOptions.isUpRenewAnonVolumes
    set(value) {
      myUpOptions.isUpRenewAnonVolumes = value
    }

  override var isUpAbortOnContainerExit: Boolean
    get() = myUpOptions.isUpAbortOnContainerExit
    set(value) {
      myUpOptions.isUpAbortOnContainerExit = value
    }

  override var upExitCodeFromService: String
    get() = myUpOptions.upExitCodeFromService
    set(value) {
      myUpOptions.upExitCodeFromService = value
    }

  override var isUpNoRecreate: Boolean
    get() = myUpOptions.isUpNoRecreate
    set(value) {
      myUpOptions.isUpNoRecreate = value
    }

  override var isUpAlwaysRecreate: Boolean
    get() = myUpOptions.isUpAlwaysRecreate
    set(value) {
      myUpOptions.isUpAlwaysRecreate = value
    }

  override var upTimeout: String
    get() = myUpOptions.upTimeout
    set(value) {
      myUpOptions.upTimeout = value
    }

  override var composeProjectName: String
    get() = myUpOptions.composeProjectName
    set(value) {
      myUpOptions.composeProjectName = value
    }

  // The override lets the getter carry collection annotations for serialization, which plain
  // delegation would not provide.
  @get:AbstractCollection
  override var secondarySourceFiles: List<String>
    get() = myUpOptions.secondarySourceFiles
    set(value) {
      myUpOptions.secondarySourceFiles = value
    }

  @get:AbstractCollection
  override var services: List<String>
    get() = myUpOptions.services
    set(value) {
      myUpOptions.services = value
    }

  // Serialized as an XML map of service name to scale count.
  @get:XMap
  override var upScaledServices: Map<String, Int>
    get() = myUpOptions.upScaledServices
    set(value) {
      myUpOptions.upScaledServices = value
    }

  override var isEnableCompatibilityMode: Boolean
    get() = myUpOptions.isEnableCompatibilityMode
    set(value) {
      myUpOptions.isEnableCompatibilityMode = value
    }

  @get:AbstractCollection
  override var profiles: List<String>
    get() = myUpOptions.profiles
    set(value) {
      myUpOptions.profiles = value
    }

  // The down options are forwarded to myDownOptions, so copyComposeDownOptions and makeCopy
  // reflect values set here.
  override var removeImagesOnComposeDown: DockerComposeRemoveImagesOnDown
    get() = myDownOptions.removeImagesOnComposeDown
    set(value) {
      myDownOptions.removeImagesOnComposeDown = value
    }

  override var removeOrphansOnComposeDown: Boolean
    get() = myDownOptions.removeOrphansOnComposeDown
    set(value) {
      myDownOptions.removeOrphansOnComposeDown = value
    }

  override var isRemoveVolumesOnComposeDown: Boolean
    get() = myDownOptions.isRemoveVolumesOnComposeDown
    set(value) {
      myDownOptions.isRemoveVolumesOnComposeDown = value
    }

  // Copies only the compose down options, not this whole configuration, and gives the same result
  // as copyComposeDownOptions.
  override fun makeCopy(): DockerComposeDownOptions {
    return myDownOptions.makeCopy()
  }
}
