/*
 * Copies the config with the given label pairs merged in, overriding equal keys.
 */
@file:JvmName("DevcontainerBuildConfigKt")

package com.intellij.docker.agent.devcontainers

fun DevcontainerBuildConfig.appendLabels(vararg labels: Pair<String, String>): DevcontainerBuildConfig = copy(
  labels = this.labels + mapOf(*labels)
)
