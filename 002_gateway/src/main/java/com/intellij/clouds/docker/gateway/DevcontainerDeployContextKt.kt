/*
 * Extension members that inspect which open strategy a DevcontainerDeployContext holds. The mode
 * checks and the gateway cast read the nullable strategy, so they give false or null before a
 * server is applied.
 */
@file:JvmName("DevcontainerDeployContextKt")

package com.intellij.clouds.docker.gateway

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.remoteServer.configuration.RemoteServer

/**
 * Throws IllegalStateException until applyServer or initializeFrom has set a strategy.
 */
val DevcontainerDeployContext.effectiveConfig: RemoteServer<DockerCloudConfiguration>
  get() = strategy.server

val DevcontainerDeployContext.isNativeMode: Boolean
  get() = getStrategyOrNull() is DevcontainerOpenStrategy.Native

val DevcontainerDeployContext.isGatewayMode: Boolean
  get() = getStrategyOrNull() is DevcontainerOpenStrategy.Gateway

internal fun DevcontainerDeployContext.getGatewayStrategyOrNull(): DevcontainerOpenStrategy.Gateway? =
  getStrategyOrNull() as? DevcontainerOpenStrategy.Gateway

fun DevcontainerDeployContext.getGatewayStrategy(): DevcontainerOpenStrategy.Gateway =
  getGatewayStrategyOrNull() ?: error("Gateway strategy is required for non-native devcontainer flow")
