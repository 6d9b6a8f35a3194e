/*
 * Data flavor marking drag-and-drop transfers whose payload is a FileSystemNode object.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.ui.fileTree.FileSystemNode
import java.awt.datatransfer.DataFlavor

val FILE_SYSTEM_PATH_FLAVOR: DataFlavor =
  DataFlavor(FileSystemNode::class.java, "ContainerFileSystemNode")
