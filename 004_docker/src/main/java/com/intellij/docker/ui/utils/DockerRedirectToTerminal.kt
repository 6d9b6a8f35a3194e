package com.intellij.docker.ui.utils

import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.agent.progress.TtySink
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture

/**
 * Prints the items of an engine progress stream on a terminal the way the docker CLI does ("<layer>: <status> <bar>"),
 * errors in red, and gives back the aux details the stream reported.
 */
class DockerRedirectToTerminal(private val sink: TtySink) {
  /** When [items] arrive, prints them; a failed stream prints its message in red and fails the result. */
  fun redirectToTerminalLater(items: CompletableFuture<BlockingQueue<ByteArray>>): CompletableFuture<List<DockerResponseItem.AuxDetail>> =
    items.handle { queue, failure ->
      if (failure != null) {
        // Failures of earlier stages reach handle wrapped in CompletionException; unwrapping
        // prints the real message.
        val cause = (failure as? java.util.concurrent.CompletionException)?.cause ?: failure
        sink.coloredTtyPrintln(cause.message ?: cause.toString(), TtySink.Colors.RED)
        // Rethrown so the returned future fails too, rather than completing with an empty list.
        throw java.util.concurrent.CompletionException(cause)
      }
      // Each queued byte array is one JSON item; every item is printed, and only those carrying
      // aux details are kept.
      queue.map { DockerResponseItem.fromJson(it) }.mapNotNull { print(it) }
    }

  private fun print(item: DockerResponseItem): DockerResponseItem.AuxDetail? {
    val error = item.errorMessage
    when {
      error != null -> sink.coloredTtyPrintln(error, TtySink.Colors.RED)
      // A terminal needs \r\n; a bare \n would move down without returning to the first column.
      item.stream != null -> sink.print(item.stream!!.replace("\n", "\r\n"))
      item.status != null -> sink.ttyPrintln(listOfNotNull(item.id?.let { "$it:" }, item.status, item.progress).joinToString(" "))
    }
    return item.aux
  }
}
