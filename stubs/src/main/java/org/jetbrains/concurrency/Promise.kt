// Stand-in for the IDE platform's promises: a value that is there now or later.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface Promise<T> {
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {
    override fun blockingGet(timeout: Int, unit: TimeUnit): T? = CompletableFuture.completedFuture(value).get(timeout.toLong(), unit)
  }
}
