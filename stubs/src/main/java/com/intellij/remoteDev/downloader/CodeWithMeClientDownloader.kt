// Stand-in for the host platform's thin client downloader: there is no network here, so nothing is fetched.
package com.intellij.remoteDev.downloader

import com.intellij.openapi.progress.ProgressIndicator

object CodeWithMeClientDownloader {
  fun downloadFrontend(buildNumberWithProductCode: String, progress: ProgressIndicator) {}
}
