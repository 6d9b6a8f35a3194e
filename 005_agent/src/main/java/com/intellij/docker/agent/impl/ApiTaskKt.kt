@file:JvmName("ApiTaskKt")

package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerAgentContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

/**
 * Asynchronously run a [Computation], returning a promise (CompletableFuture).
 */
fun <T> DockerAgentContext.promiseApiTask(computation: ApiTask.Computation<T>) =
  agent.scope.promiseApiTask(computation)

/**
 * Asynchronously run a [Computation], returning a promise (CompletableFuture).
 */
fun <T> CoroutineScope.promiseApiTask(computation: ApiTask.Computation<T>): CompletableFuture<T> =
  future(Dispatchers.IO) { ApiTask(computation).perform().getOrThrow() }
