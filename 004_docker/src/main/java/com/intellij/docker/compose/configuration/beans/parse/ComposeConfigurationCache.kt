package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.parser.DockerComposeConfigurationParser
import com.intellij.docker.agent.compose.parser.ToolBasedDockerComposeConfigurationParser
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred

/** A parsed (or being parsed) configuration with the stamps of the compose and env files it was read from. */
class ComposeConfigurationCacheValue(val modificationStamp: LongArray, val promise: Deferred<DockerComposeConfiguration>)

/** Per connection: parsed compose configurations by executable and files. */
val COMPOSE_CONFIGURATION_CACHE_KEY: Key<ConcurrentHashMap<DockerComposeConfigurationKey, ComposeConfigurationCacheValue>> =
  Key.create("docker.compose.configuration.cache")

/** True when any file's stamp changed (or files were added or dropped) since these stamps were taken. */
fun LongArray.modificationStampsExpired(actualStamps: LongArray): Boolean = !contentEquals(actualStamps)

/** A parser that asks the compose CLI itself (`config`), so that variables, env files and merges resolve as Compose does. */
fun Cli.createToolBasedParser(): DockerComposeConfigurationParser = ToolBasedDockerComposeConfigurationParser(this)
