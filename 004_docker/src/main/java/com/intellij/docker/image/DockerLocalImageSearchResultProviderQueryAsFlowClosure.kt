/*
 * Lists locally available Docker images through the CLI and turns them into completion candidates
 * whose form follows the typed prefix. The closure serves as a flow body: it parses `docker image
 * ls` output, maps each image to a lookup element, logs any failure and then emits the Result.
 */
package com.intellij.docker.image

import com.intellij.docker.agent.cli.run
import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.agent.util.mapJsonTo
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.cli.DockerCliExecutor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeout

internal class DockerLocalImageSearchResultProviderQueryAsFlowClosure(
  private val prefix: String,
) : suspend (FlowCollector<Result<List<DockerSearch.LookupElement>>>) -> Unit {

  override suspend fun invoke(collector: FlowCollector<Result<List<DockerSearch.LookupElement>>>) {
    val result = safeCatching {
      // Caps the CLI call at 2000 milliseconds.
      val images: List<Image> = withTimeout(2000) {
        // The JSON format prints one object per line, so blank lines are dropped before each line
        // is parsed into an Image.
        DockerCliExecutor.createLocal().run("image", "ls", "--digests", "--format={{json .}}") { stdOut ->
          stdOut.filter { it.isNotEmpty() }.map { it.mapJsonTo<Image>() }
        }!!
      }
      // Suggest digests, tags or bare repositories depending on what the prefix already contains
      if (prefix.contains(":") && prefix.contains("@")) {
        // A prefix such as "nginx:1.25@sha" yields full "repository:tag@digest" references.
        images.map {
          DockerSearch.LookupElement(
            "${it.Repository}:${it.Tag}@${it.Digest}",
            null,
            DockerSearch.LookupElement.Kind.DIGEST,
          )
        }
      }
      else if (prefix.contains(":")) {
        images.map {
          DockerSearch.LookupElement(
            "${it.Repository}:${it.Tag}",
            null,
            DockerSearch.LookupElement.Kind.TAG,
          )
        }
      }
      else {
        // One element per listed row, so rows that share a repository produce repeated entries.
        images.map {
          DockerSearch.LookupElement(
            it.Repository,
            null,
            DockerSearch.LookupElement.Kind.IMAGE,
          )
        }
      }
    }
    // The failure is logged here and still emitted, so the collector also receives it.
    result.exceptionOrNull()?.let(DockerLocalImageSearchResultProvider.logger::warn)
    collector.emit(result)
  }
}
