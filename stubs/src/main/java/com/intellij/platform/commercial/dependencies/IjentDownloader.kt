// Stand-in for the host's agent downloader: which plug-in ("id-os-arch") ships which agent binaries.
package com.intellij.platform.commercial.dependencies

object IjentDownloader {
  private val platforms = listOf("linux", "mac", "windows").flatMap { os -> listOf("x86_64", "aarch64").map { os to it } }

  val binaryFilePluginResources: Map<String, Collection<String>> = platforms.associate { (os, arch) ->
    "ijentBinaries-$os-$arch" to platforms.map { (o, a) -> "ijent-$o-$a" + if (o == "windows") ".exe" else "" }
  }
}
