package com.intellij.docker

/** What a run configuration keeps for `up`: the options, the services, their scale, the profiles and the project name. */
interface DockerComposeUpOptions {
  var isBuildOnly: Boolean
  var isKeepExistingContainer: Boolean
  var isUpNoDeps: Boolean
  var isUpDetach: Boolean
  var isUpRemoveOrphans: Boolean
  var isNoLogPrefix: Boolean
  var isUpNoStart: Boolean
  var isUpNoBuild: Boolean
  var isUpForceRecreate: Boolean
  var isUpAttachDependencies: Boolean
  var isUpRenewAnonVolumes: Boolean
  var isUpAbortOnContainerExit: Boolean
  /** Blank: no `--exit-code-from`. */
  var upExitCodeFromService: String
  var isUpNoRecreate: Boolean
  var isUpAlwaysRecreate: Boolean
  /** Seconds as text; blank or not a number: Compose's default. */
  var upTimeout: String
  /** Blank: Compose picks the name (env, `.env` or folder). */
  var composeProjectName: String
  /**
   * Compose files after the source file, in the order stored by setManySourceFiles.
   */
  var secondarySourceFiles: List<String>
  /** Empty: all services. */
  var services: List<String>
  /**
   * Service name to number of instances.
   */
  var upScaledServices: Map<String, Int>
  var isEnableCompatibilityMode: Boolean
  var profiles: List<String>
}

/**
 * All options default to off and all strings and lists to empty: a plain `up` of every service.
 */
class DockerComposeUpOptionsImpl : DockerComposeUpOptions {
  override var isBuildOnly: Boolean = false
  override var isKeepExistingContainer: Boolean = false
  override var isUpNoDeps: Boolean = false
  override var isUpDetach: Boolean = false
  override var isUpRemoveOrphans: Boolean = false
  override var isNoLogPrefix: Boolean = false
  override var isUpNoStart: Boolean = false
  override var isUpNoBuild: Boolean = false
  override var isUpForceRecreate: Boolean = false
  override var isUpAttachDependencies: Boolean = false
  override var isUpRenewAnonVolumes: Boolean = false
  override var isUpAbortOnContainerExit: Boolean = false
  override var upExitCodeFromService: String = ""
  override var isUpNoRecreate: Boolean = false
  override var isUpAlwaysRecreate: Boolean = false
  override var upTimeout: String = ""
  override var composeProjectName: String = ""
  /**
   * The defaults are read-only lists, so lists are replaced whole rather than edited in place.
   */
  override var secondarySourceFiles: List<String> = emptyList()
  override var services: List<String> = emptyList()
  /**
   * Read-only by default as well; assign a new map to change scales.
   */
  override var upScaledServices: Map<String, Int> = emptyMap()
  override var isEnableCompatibilityMode: Boolean = false
  override var profiles: List<String> = emptyList()
}
