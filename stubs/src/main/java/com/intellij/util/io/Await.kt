// Stand-in for the IDE platform's suspending wait on a future.
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await as futureAwait

suspend fun <T> CompletableFuture<T>.await(): T = futureAwait()
