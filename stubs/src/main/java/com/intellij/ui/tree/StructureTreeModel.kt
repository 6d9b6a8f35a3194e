// Stand-in for the IDE platform's StructureTreeModel: a Swing tree model over a tree structure. Each node is a
// DefaultMutableTreeNode holding the element's descriptor; children are read from the structure when first asked for.
package com.intellij.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeStructureBase
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.Disposable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/**
 * Nodes are built on the calling thread, reading children from the structure on first query; a
 * node not yet read never counts as a leaf.
 */
open class StructureTreeModel<S : AbstractTreeStructureBase>(val treeStructure: S, parent: Disposable) : TreeModel {
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()
  private var root: Node? = null

  private class Node(val treeStructure: AbstractTreeStructureBase, val element: Any, parentDescriptor: NodeDescriptor<*>?) :
    DefaultMutableTreeNode(treeStructure.createDescriptor(element, parentDescriptor).also { it.update() }) {
    var loaded = false

    fun load(): Node {
      if (!loaded) {
        loaded = true
        treeStructure.getChildElements(element).forEach { add(Node(treeStructure, it, userObject as NodeDescriptor<*>)) }
      }
      return this
    }
  }

  override fun getRoot(): Any = root ?: Node(treeStructure, treeStructure.rootElement, null).also { root = it }
  override fun getChild(parent: Any, index: Int): Any = (parent as Node).load().getChildAt(index)
  override fun getChildCount(parent: Any): Int = (parent as Node).load().childCount
  override fun isLeaf(node: Any): Boolean = (node as Node).loaded && node.childCount == 0
  override fun getIndexOfChild(parent: Any, child: Any): Int = (parent as Node).getIndex(child as Node)
  override fun valueForPathChanged(path: TreePath, newValue: Any) {}
  override fun addTreeModelListener(l: TreeModelListener) { listeners += l }
  override fun removeTreeModelListener(l: TreeModelListener) { listeners -= l }

  /** Reads the element's children again; null when the element is not shown. */
  fun invalidate(element: Any, structure: Boolean): CompletableFuture<*>? {
    val node = (root ?: return null).preorderEnumeration().toList().firstOrNull { (it as Node).element == element } as Node? ?: return null
    node.removeAllChildren()
    node.loaded = false
    changed(TreePath(node.path))
    // The work finishes before returning, unlike the platform model's background work, so the
    // future is already complete.
    return CompletableFuture.completedFuture(null)
  }

  /** Reads the whole tree again. */
  fun invalidateAsync(): CompletableFuture<*> {
    root = null
    changed(TreePath(getRoot()))
    return CompletableFuture.completedFuture(null)
  }

  private fun changed(path: TreePath) = listeners.forEach { it.treeStructureChanged(TreeModelEvent(this, path)) }
}
