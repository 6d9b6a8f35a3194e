/*
 * Builds a file system tree rooted at "/" of the environment reached through eelApi. A root node
 * wraps that path with the title, a structure expands from that node, a StructureTreeModel wraps
 * the structure, and FileSystemTree displays the model. Both the model and the tree are registered
 * with parentDisposable.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.ui.fileTree.FileSystemNode
import com.intellij.docker.ui.fileTree.FileSystemStructure
import com.intellij.docker.ui.fileTree.FileSystemTree
import com.intellij.docker.vfs.FileTreePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.ui.tree.StructureTreeModel
import org.jetbrains.annotations.Nls

fun createTree(
  eelApi: EelApi,
  project: Project,
  envTitle: @Nls String,
  parentDisposable: Disposable,
): FileSystemTree {
  // "/" is parsed with the eel descriptor, so the root follows that environment's path rules
  // rather than the local machine's.
  val root = FileSystemNode(project, FileTreePath(eelApi, envTitle, EelPath.parse("/", eelApi.descriptor)), true, false)
  val treeStructure = FileSystemStructure(project, root)
  val containerTreeModel = StructureTreeModel(treeStructure, parentDisposable)
  return FileSystemTree(project, containerTreeModel, parentDisposable)
}
