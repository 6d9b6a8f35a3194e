package com.intellij.clouds.docker.gateway.statistics

import com.intellij.openapi.diagnostic.logger
import java.nio.file.Path

/** Usage statistics of where the devcontainer.json of a mounted-sources build lies (its depth under `.devcontainer`). */
object DevcontainerFileLocationStatCollector {
  fun logMount(modelFile: Path) {
    // For example, .devcontainer/devcontainer.json and .devcontainer.json are not nested, but
    // .devcontainer/python/devcontainer.json is.
    val nested = modelFile.parent?.fileName?.toString() != ".devcontainer" && modelFile.fileName.toString() != ".devcontainer.json"
    logger<DevcontainerFileLocationStatCollector>().info("devcontainer.json mounted (nested: $nested)")
  }
}
