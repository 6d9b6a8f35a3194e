package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.model.DevcontainerFeature
import com.intellij.docker.agent.devcontainers.model.DevcontainerFeatureSet
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext

/**
 * The features of [model] fetched (local folders relative to [devcontainerDir], tarballs by url) and read from
 * their `devcontainer-feature.json`, in install order; null when the model has none.
 */
suspend fun resolveFeatures(model: DevcontainerJsonModel, devcontainerDir: Path, context: CoroutineContext): DevcontainerFeatureSet? {
  // A missing or empty features map both return null.
  val declared = model.features?.takeIf { it.isNotEmpty() } ?: return null
  val proxy = DevcontainerDataExchangeProxy.RemoteProxy(DevcontainerDataExchangeProxy.getCurrMessagesPrinter(context))
  val features = declared.map { (raw, options) ->
    val resource = DevcontainerResource.parse(raw)
    // A download that yields null ends in the "not found" error below.
    val folder = when (resource.ref.kind) {
      // Local features resolve against the folder of devcontainer.json, e.g. `./go` becomes
      // `<devcontainerDir>/go`.
      DevcontainerResource.Kind.LOCAL -> devcontainerDir.resolve(raw).normalize()
      DevcontainerResource.Kind.TARBALL -> DirectTarballResourceDownloader(resource, devcontainerDir, proxy).downloadAndExtract()
      DevcontainerResource.Kind.OCI -> error("Features from OCI registries are not supported: $raw")
    } ?: error("Feature $raw not found")
    val metadata = folder.resolve("devcontainer-feature.json")
    check(Files.exists(metadata)) { "Feature $raw has no devcontainer-feature.json" }
    val config = DevcontainerJsonModel.mapper.readValue(metadata.toFile(), DevcontainerFeature.FeatureConfig::class.java)
    DevcontainerFeature(resource.ref, config, folder.toString(), optionValues(options))
  }
  return DevcontainerFeatureSet(orderFeatures(features, model.overrideFeatureInstallOrder))
}

/** A feature's options: an object of values, or a bare string that is its `version`. */
private fun optionValues(options: JsonNode?): Map<String, String> = when {
  // A missing value or a JSON null both mean no options.
  options == null || options.isNull -> emptyMap()
  options.isObject -> options.properties().associate { it.key to it.value.asText() }
  else -> mapOf("version" to options.asText())
}

/**
 * Install order: the features of overrideFeatureInstallOrder first, in its order; then each feature after those
 * it depends on or is to be installed after (by id), otherwise in declaration order; a cycle is an error.
 */
fun orderFeatures(features: List<DevcontainerFeature>, overrideOrder: List<String>?): List<DevcontainerFeature> {
  fun idOf(ref: String) = DevcontainerResource.parse(ref).ref.id
  // Override entries are parsed like feature references and compared by id only, so their versions
  // do not matter.
  val pinned = overrideOrder.orEmpty().map(::idOf)
  // Several declared features may share one id, and a reference to that id visits all of them.
  val byId = features.groupBy { it.ref.id }
  val result = LinkedHashSet<DevcontainerFeature>()
  val visiting = HashSet<DevcontainerFeature>()
  fun visit(feature: DevcontainerFeature) {
    if (feature in result) return
    // `visiting` is never cleared. Reaching a feature again before it is in `result` therefore
    // means a cycle.
    check(visiting.add(feature)) { "Features depend on each other in a cycle: ${feature.ref.raw}" }
    val after = feature.config.installsAfter.orEmpty() + feature.config.dependsOn.orEmpty().keys
    // Ids that match no declared feature are ignored.
    after.map(::idOf).flatMap { byId[it].orEmpty() }.forEach(::visit)
    result.add(feature)
  }
  // Pinned features are visited first. `LinkedHashSet` keeps the order of first addition.
  pinned.flatMap { byId[it].orEmpty() }.forEach(::visit)
  features.forEach(::visit)
  // An index prefix keeps the folders of equal ids apart, e.g. `0-node` and `1-go`. The features
  // themselves are modified here.
  return result.toList().onEachIndexed { index, feature -> feature.featureFolderName = "$index-${feature.ref.id}" }
}
