package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.FileInfo
import javax.swing.tree.DefaultMutableTreeNode

/** A node of a layer's files tree: one file or folder of the layer, shown by its name (a link with its target, a file with its size). */
class DockerImageLayerFileNodeWrapper(val info: FileInfo) : DefaultMutableTreeNode(info) {
  /**
   * For example "usr/lib/" gives "lib" and "a/b.txt" gives "b.txt".
   */
  val name: String get() = info.path.trimEnd('/').substringAfterLast('/')

  override fun toString(): String = when {
    // A link shows its target, even when it is a folder.
    info.link != null -> "$name -> ${info.link}"
    info.isDirectory -> name
    else -> "$name  ${info.sizeInBytes} B"
  }
}
