/*
 * Extensions on DockerRuntimeContext that forward to its runtimes manager, for launching
 * coroutines and for finding a physical runtime by id.
 */
@file:JvmName("DockerRuntimeContextKt")

package com.intellij.docker.runtimes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun DockerRuntimeContext.launch(context: CoroutineContext = EmptyCoroutineContext,
                                start: CoroutineStart = CoroutineStart.DEFAULT,
                                block: suspend CoroutineScope.() -> Unit): Job {
  return runtimesManager.launch(context, start, block)
}

/**
 * Searches containers, images, networks and volumes in that order and returns the first entry of
 * type T with a matching id, or null; an entry with the id but another type counts as not found.
 */
inline fun <reified T : DockerPhysicalRuntime<*>> DockerRuntimeContext.findRuntimeById(id: String): T? {
  return (runtimesManager.containers.values
    + runtimesManager.images.values
    + runtimesManager.networks.values
    + runtimesManager.volumes.values)
    .filterIsInstance<T>()
    .firstOrNull { it.id == id }
}
