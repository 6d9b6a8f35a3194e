/*
 * Wraps one FileSystemNode for drag and drop, offering only FILE_SYSTEM_PATH_FLAVOR;
 * getTransferData returns that node whatever flavor is passed.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.ui.fileTree.FileSystemNode
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class FileTransferable(
  private val node: FileSystemNode
) : Transferable {

  override fun getTransferData(flavor: DataFlavor?): Any = node

  override fun getTransferDataFlavors() = arrayOf(FILE_SYSTEM_PATH_FLAVOR)

  override fun isDataFlavorSupported(flavor: DataFlavor?) = FILE_SYSTEM_PATH_FLAVOR == flavor
}
