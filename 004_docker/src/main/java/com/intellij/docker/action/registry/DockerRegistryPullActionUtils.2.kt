package com.intellij.docker.action.registry

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.progress.PromisingSerializedItemsCallback
import com.intellij.docker.agent.util.execOnIO
import com.intellij.util.text.nullize
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture

/**
 * Failures while building or starting the pull complete the returned future exceptionally instead
 * of throwing, so callers always get a future back.
 */
suspend fun DockerClient.asyncPullImage(registry: String,
                                        namespace: String?,
                                        repository: String,
                                        tag: String?)
: CompletableFuture<BlockingQueue<ByteArray?>> {
  val future = CompletableFuture<BlockingQueue<ByteArray?>>()
  try {
    // A null, empty or blank namespace adds no segment, so "reg" + "app" gives "reg/app";
    // otherwise "reg/ns/app".
    val ns = if (namespace.nullize(nullizeSpaces = true) == null) "" else """$namespace/"""
    pullImageCmd("$registry/$ns$repository").also { cmd ->
      if (tag != null) {
        cmd.withTag(tag)
      }
    }.use { pullImageCmd ->
      pullImageCmd.execOnIO(PromisingSerializedItemsCallback(future))
    }
  }
  catch(e: Exception) {
    future.completeExceptionally(e)
  }
  return future
}
