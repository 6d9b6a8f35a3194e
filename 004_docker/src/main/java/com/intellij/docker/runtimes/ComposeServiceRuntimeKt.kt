/*
 * Adds running-state and exposed-port queries on a Compose service, each checking its current
 * containers.
 */
@file:JvmName("ComposeServiceRuntimeKt")

package com.intellij.docker.runtimes

/**
 * For a service with no containers, all returns true.
 */
fun ComposeServiceRuntime.isAllContainerRunning(): Boolean = this.containers.all { it.isRunning }

fun ComposeServiceRuntime.isAnyContainerRunningWithPort(port: Int): Boolean = this.containers.any { it.hasExposedPort(port) }

fun ComposeServiceRuntime.isAnyContainerNotRunning(): Boolean = this.containers.any { !it.isRunning }
