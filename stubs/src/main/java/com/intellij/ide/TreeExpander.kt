// Stand-in for the IDE platform's TreeExpander and DefaultTreeExpander: expand or collapse a whole tree.
package com.intellij.ide

import javax.swing.JTree

interface TreeExpander {
  fun canCollapse(): Boolean = true
  fun collapseAll()
}

open class DefaultTreeExpander(private val tree: JTree) : TreeExpander {
  override fun collapseAll() {
    for (row in tree.rowCount - 1 downTo 0) tree.collapseRow(row)
  }
}
