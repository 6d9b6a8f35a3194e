/*
 * Adapts a FileSystemNode root to the platform's tree-structure API. Children are fetched from
 * each node on demand, and createDescriptor wraps every node in a RemoteFileSystemNodeDescriptor.
 */
package com.intellij.docker.ui.fileTree

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.util.treeView.AbstractTreeStructureBase
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.project.Project

class FileSystemStructure(project: Project, private val root: FileSystemNode) : AbstractTreeStructureBase(project) {
  override fun getRootElement(): Any = root
  override fun getProviders(): List<TreeStructureProvider>? = null
  /**
   * The structure is read-only, so there is nothing to commit.
   */
  override fun commit() {}
  override fun hasSomethingToCommit(): Boolean = false
  /**
   * Each call goes back to getChildren, which lists the remote directory again. The cast assumes
   * every element is a FileSystemNode.
   */
  override fun getChildElements(element: Any): Array<Any> = (element as FileSystemNode).children.toTypedArray<Any>()
  override fun createDescriptor(element: Any, parentDescriptor: NodeDescriptor<*>?): NodeDescriptor<*> =
    RemoteFileSystemNodeDescriptor(myProject, element as FileSystemNode, parentDescriptor)
}
