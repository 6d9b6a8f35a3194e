/*
 * Holds a path together with the Eel API and environment title needed to reach it.
 */
package com.intellij.docker.vfs

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.path.EelPath

data class FileTreePath(
  val eelApi: EelApi,
  val envTitle: String,
  val path: EelPath,
)
