/*
 * Each call checks one server and reports into state shared by the sibling lookups: the deferred
 * result, a count of servers that finished without a match, and a list of failures. Whichever call
 * brings the count to `total` picks between null and a combined failure.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.lang.CompoundRuntimeException
import kotlinx.coroutines.CompletableDeferred
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

// Completes `result` with the first server that has the container; with null once every server has answered
// without it, or with an IOException if every server failed.
internal suspend fun lookUpContainer(
  getContainerFromServer: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
  server: RemoteServer<DockerCloudConfiguration>,
  result: CompletableDeferred<Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>?>,
  finishedCount: AtomicInteger,
  total: Int,
  exceptions: ConcurrentList<Throwable>,
) {
  safeCatching {
    getContainerFromServer(server)
  }.onSuccess {
    if (it != null) {
      // A found container does not bump the counter, so the count can then never reach `total`; a
      // later `complete` on an already completed deferred has no effect.
      result.complete(server to it)
    }
    else {
      if (finishedCount.incrementAndGet() == total) {
        result.complete(null)
      }
    }
  }.onFailure {
    exceptions.add(it)
    if (finishedCount.incrementAndGet() == total) {
      // With total 3, two failures and one null answer, the count reaches 3 but the list holds 2,
      // so the result is null rather than an error.
      if (exceptions.size == total) {
        result.completeExceptionally(IOException(CompoundRuntimeException(exceptions)))
      }
      else {
        result.complete(null)
      }
    }
  }
}
