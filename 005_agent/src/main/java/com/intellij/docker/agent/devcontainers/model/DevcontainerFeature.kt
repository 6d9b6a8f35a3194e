package com.intellij.docker.agent.devcontainers.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerResource

/**
 * A feature of devcontainer.json resolved to its metadata (`devcontainer-feature.json`) and the folder holding its
 * `install.sh` ([cachePath]); [options] are the values given in devcontainer.json.
 */
class DevcontainerFeature(
  val ref: DevcontainerResource.Ref,
  val config: FeatureConfig,
  val cachePath: String?,
  val options: Map<String, String> = emptyMap(),
) {
  /** One folder per feature in the features image; the index keeps two versions of one id apart. */
  var featureFolderName: String = ref.id
    /**
     * Only `orderFeatures`, in this module, changes the name.
     */
    internal set

  /** Option values as the install script reads them: upper-cased names, defaults for options not given. */
  val featureEnv: List<EnvVar>?
    get() = config.options?.map { (name, option) ->
      EnvVar(name.replace(Regex("[^\\w_]"), "_").uppercase(), options[name] ?: option.default?.toString() ?: "")
    }

  /**
   * Option names become upper-case words, e.g. `node-version` becomes `NODE_VERSION`. An option
   * with neither a value nor a default becomes "".
   */
  data class EnvVar(val name: String, val value: String)

  /**
   * Unknown properties of devcontainer-feature.json are ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  data class FeatureConfig(
    val id: String,
    val version: String? = null,
    val name: String? = null,
    val options: Map<String, Option>? = null,
    val containerEnv: Map<String, String>? = null,
    @JsonDeserialize(using = StringOrStringArrayDeserializer::class)
    val installsAfter: List<String>? = null,
    val dependsOn: Map<String, Any?>? = null,
  )

  /**
   * Unknown properties of an option are ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  data class Option(val type: String? = null, val default: Any? = null, val description: String? = null)
}

/** The features of a model in install order. */
class DevcontainerFeatureSet(val features: List<DevcontainerFeature>)
