/*
 * Fetches a feature archive over HTTP from a URL built from the resource's namespace and id. It
 * saves the archive to a temporary .tgz file in the working directory and passes that file to
 * extractResource.
 */
package com.intellij.docker.agent.devcontainers.feautures

import java.nio.file.Path

/**
 * Downloads a feature tarball directly from `https://<namespace>/devcontainer-feature-<id>.tgz` and extracts it.
 */
class DirectTarballResourceDownloader(resource: DevcontainerResource,
                                      workingDir: Path,
                                      proxy: DevcontainerDataExchangeProxy) : DevcontainerResourceDownloader(resource, workingDir, proxy) {

  override suspend fun downloadAndExtract(): Path? {
    val url = "https://${resource.ref.namespace}/devcontainer-feature-${resource.ref.id}.tgz"
    val results = runCatching {
      proxy.httpGetBin(url = url, extraHeaders = mapOf("user-agent" to "devcontainer", "Accept" to "application/x-gzip"))
    }
    // A failed request is rethrown as IllegalStateException. The exception's message carries the
    // URL and the resolved message, not the original exception.
    results.exceptionOrNull()?.let {
      throw IllegalStateException("Download from ${url} failed with ${it.resolveMessage()}")
    }
    // A null result at this point makes the method return null without writing any file.
    val data = results.getOrNull() ?: return null
    val archiveFile = saveToTempFile(workingDir, data, resource, ".tgz")
    return extractResource(workingDir, resource, archiveFile, proxy)
  }
}
