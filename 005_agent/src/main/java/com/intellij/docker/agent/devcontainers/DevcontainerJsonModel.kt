/*
 * Jackson model of devcontainer.json plus helpers that fill in and read parts of it. The mapper
 * accepts Java comments and trailing commas; unknown properties are ignored on read and nulls are
 * omitted on write. ModelNormalizer converts the model to a JSON tree, expands ${...} variables in
 * every text value and reads the tree back, restoring featureSet by hand because it is never
 * serialized. DevcontainerJsonFileDynamicProperties is the smaller subset that is read again from
 * the container after creation.
 */
package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.docker.agent.devcontainers.model.DevcontainerFeatureSet
import com.intellij.docker.agent.devcontainers.model.DevcontainerMountDeserializer
import com.intellij.docker.agent.devcontainers.model.DevcontainerMountListDeserializer
import com.intellij.docker.agent.devcontainers.model.DevcontainerProperties
import com.intellij.docker.agent.devcontainers.model.StringOrStringArrayDeserializer
import com.intellij.docker.agent.settings.DockerMount
import java.nio.file.Path

/** devcontainer.json as read (comments and trailing commas allowed), with the properties the build uses. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class DevcontainerJsonModel(
  val name: String? = null,
  val image: String? = null,
  val build: Build? = null,
  @JsonDeserialize(using = StringOrStringArrayDeserializer::class)
  val dockerComposeFile: List<String>? = null,
  @JsonProperty("service") val dockerComposeService: String? = null,
  @JsonProperty("runServices") val dockerComposeRunServices: List<String>? = null,
  val workspaceFolder: String? = null,
  @JsonDeserialize(using = DevcontainerMountDeserializer::class)
  val workspaceMount: DockerMount? = null,
  @JsonDeserialize(using = DevcontainerMountListDeserializer::class)
  val mounts: List<DockerMount>? = null,
  val runArgs: List<String>? = null,
  val containerEnv: Map<String, String>? = null,
  val remoteEnv: Map<String, String?>? = null,
  val containerUser: String? = null,
  val remoteUser: String? = null,
  @JsonDeserialize(using = StringOrStringArrayDeserializer::class)
  val forwardPorts: List<String>? = null,
  val portsAttributes: Map<String, JsonNode>? = null,
  val features: Map<String, JsonNode>? = null,
  val overrideFeatureInstallOrder: List<String>? = null,
  val initializeCommand: DevcontainerLifecycleCommand? = null,
  val onCreateCommand: DevcontainerLifecycleCommand? = null,
  val updateContentCommand: DevcontainerLifecycleCommand? = null,
  val postCreateCommand: DevcontainerLifecycleCommand? = null,
  val postStartCommand: DevcontainerLifecycleCommand? = null,
  val postAttachCommand: DevcontainerLifecycleCommand? = null,
  val waitFor: DevcontainerProperties.WaitFor? = null,
  val shutdownAction: DevcontainerProperties.ShutdownAction? = null,
  val overrideCommand: Boolean? = null,
  val privileged: Boolean? = null,
  val init: Boolean? = null,
  val capAdd: List<String>? = null,
  val securityOpt: List<String>? = null,
  val customizations: JsonNode? = null,
  /** The features resolved to their files, in install order; set by the builder, not read from the file. */
  @get:JsonIgnore val featureSet: DevcontainerFeatureSet? = null,
) {
  // Only these five keys of the build section are read; any others are ignored.
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  data class Build(
    val dockerfile: String? = null,
    val context: String? = null,
    val args: Map<String, String>? = null,
    val target: String? = null,
    val options: List<String>? = null,
  )

  /**
   * Expands the variables of devcontainer.json in every string of the model: `${localEnv:NAME[:default]}`,
   * `${localWorkspaceFolder}`, `${localWorkspaceFolderBasename}`, `${containerWorkspaceFolder}`,
   * `${containerWorkspaceFolderBasename}` and `${devcontainerId}`; `${containerEnv:..}` is left for the container.
   * The container workspace folder is the model's own (expanded) or [defaultTarget].
   */
  class ModelNormalizer(
    private val devcontainerId: String? = null,
    private val localEnvs: Map<String, String>,
    private val localSource: Path?,
    private val defaultTarget: String?,
  ) {
    fun normalizeModel(model: DevcontainerJsonModel): DevcontainerJsonModel {
      // The tree lacks null properties (NON_NULL) and featureSet (JsonIgnore).
      val tree = mapper.valueToTree<ObjectNode>(model)
      // workspaceFolder is expanded first against defaultTarget. E.g.
      // "/ws/${localWorkspaceFolderBasename}" with localSource /home/u/proj gives "/ws/proj", and
      // that folder is then what ${containerWorkspaceFolder} means everywhere else.
      val containerFolder = model.workspaceFolder?.let { expand(it, defaultTarget) } ?: defaultTarget
      // featureSet is copied back because the tree round trip drops it.
      return mapper.treeToValue(expandNode(tree, containerFolder), DevcontainerJsonModel::class.java).copy(featureSet = model.featureSet)
    }

    /**
     * Only values are expanded, never property names, so keys of maps such as containerEnv stay as
     * written.
     */
    private fun expandNode(node: JsonNode, containerFolder: String?): JsonNode = when {
      node.isTextual -> TextNode(expand(node.asText(), containerFolder))
      // Objects are changed in place; the properties are copied to a list first so that set does
      // not alter the collection being iterated.
      node.isObject -> (node as ObjectNode).also { obj -> obj.properties().toList().forEach { (k, v) -> obj.set<JsonNode>(k, expandNode(v, containerFolder)) } }
      // Arrays are rebuilt as new nodes. Numbers, booleans and nulls fall through unchanged.
      node.isArray -> mapper.createArrayNode().also { array -> node.forEach { array.add(expandNode(it, containerFolder)) } }
      else -> node
    }

    /**
     * E.g. "${localEnv:HOME:/root}" gives /root when HOME is unset, and "" when there is also no
     * default. "env" is read as localEnv. Unknown names and those whose value is null stay as
     * written, so ${containerEnv:PATH} survives.
     */
    fun expand(value: String, containerFolder: String?): String = VARIABLE.replace(value) { match ->
      val name = match.groupValues[1]
      // Arguments split on every colon: it[0] is the variable name and it[1] the default, so
      // "${localEnv:X:a:b}" with X unset gives "a".
      val args = match.groupValues[2].takeIf { it.isNotEmpty() }?.split(":")
      when (name) {
        "localEnv", "env" -> args?.let { localEnvs[it[0]] ?: it.getOrNull(1) } ?: ""
        "localWorkspaceFolder" -> localSource?.toString() ?: match.value
        "localWorkspaceFolderBasename" -> localSource?.fileName?.toString() ?: match.value
        "containerWorkspaceFolder" -> containerFolder ?: match.value
        "containerWorkspaceFolderBasename" -> containerFolder?.substringAfterLast('/') ?: match.value
        "devcontainerId" -> devcontainerId ?: match.value
        else -> match.value
      }
    }
  }

  /** Each forwarded port ("[host:]port") with the attributes given for it in portsAttributes (by entry, then by port). */
  fun associateForwardPortsWithAttributes(): Map<String, JsonNode?> =
    forwardPorts.orEmpty().associateWith { entry -> portsAttributes?.get(entry) ?: portsAttributes?.get(entry.substringAfterLast(":")) }

  companion object {
    /**
     * The name is letters only; arguments run to the first "}", so braces do not nest.
     */
    private val VARIABLE = Regex("\\$\\{([A-Za-z]+)(?::([^}]*))?}")

    /**
     * The Kotlin module lets Jackson build the data classes through their constructors, which
     * supply the defaults for absent keys.
     */
    internal val mapper: JsonMapper = JsonMapper.builder()
      .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
      .build().apply { registerKotlinModule() }

    fun fromString(text: String): DevcontainerJsonModel = mapper.readValue(text, DevcontainerJsonModel::class.java)
  }
}

/**
 * A workspaceMount given in the file always wins over the supplied default.
 */
fun specifyWorkspaceMountIfNull(model: DevcontainerJsonModel, mount: DockerMount): DevcontainerJsonModel =
  if (model.workspaceMount != null) model else model.copy(workspaceMount = mount)

/**
 * A workspaceFolder given in the file always wins; the default applies only when it is absent.
 */
fun specifyWorkspaceFolderIfNull(model: DevcontainerJsonModel, folder: String): DevcontainerJsonModel =
  if (model.workspaceFolder != null) model else model.copy(workspaceFolder = folder)

/** The platform asked for in runArgs (`--platform=x` or `--platform x`), if any. */
fun getPlatform(model: DevcontainerJsonModel): String? {
  val args = model.runArgs ?: return null
  // "--platform=linux/amd64" gives "linux/amd64". This form wins over a separate pair when both
  // appear.
  args.firstOrNull { it.startsWith("--platform=") }?.let { return it.substringAfter("=") }
  // A trailing "--platform" with nothing after it gives null.
  return args.indexOf("--platform").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
}

/** The part of devcontainer.json that may change after the container is created and is read again from it. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DevcontainerJsonFileDynamicProperties(
  val containerUser: String? = null,
  val remoteUser: String? = null,
  val remoteEnv: Map<String, String?>? = null,
  val userEnvProbe: String? = null,
  val postStartCommand: DevcontainerLifecycleCommand? = null,
  val postAttachCommand: DevcontainerLifecycleCommand? = null,
  @JsonDeserialize(using = StringOrStringArrayDeserializer::class)
  val forwardPorts: List<String>? = null,
  @JsonProperty("runServices") val dockerComposeRunServices: List<String>? = null,
  val shutdownAction: DevcontainerProperties.ShutdownAction? = null,
  val customizations: JsonNode? = null,
)
