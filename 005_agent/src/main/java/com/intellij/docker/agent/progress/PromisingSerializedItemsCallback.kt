package com.intellij.docker.agent.progress

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue

/**
 * Keeps every stream item as JSON bytes and completes [promise] with them when the stream ends, or
 * exceptionally when it fails or an item reports an error.
 */
class PromisingSerializedItemsCallback<T : Any>(private val promise: CompletableFuture<BlockingQueue<ByteArray>>) :
  AgentResultCallbackTemplate<T>() {
  private val items = LinkedBlockingQueue<ByteArray>()
  @Volatile private var error: String? = null

  override fun onNext(item: T?) {
    item ?: return
    if (item is com.github.dockerjava.api.model.ResponseItem && item.isErrorIndicated) {
      // A later error item overwrites an earlier one. Error items are still kept in the queue.
      error = item.errorDetail?.message ?: item.error
    }
    items.add(mapper.writeValueAsBytes(item))
  }

  override fun onError(throwable: Throwable) {
    // The promise is settled before the stream's waiters are released.
    promise.completeExceptionally(throwable)
    super.onError(throwable)
  }

  override fun onComplete() {
    val failure = error
    // Any error item fails the whole promise, even when the stream ended normally. The queue is
    // handed over only on success.
    if (failure != null) promise.completeExceptionally(RuntimeException(failure)) else promise.complete(items)
    super.onComplete()
  }

  companion object {
    private val mapper = ObjectMapper()
  }
}
