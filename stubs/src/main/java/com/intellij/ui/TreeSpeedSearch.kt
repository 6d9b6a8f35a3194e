// Stand-in for the IDE platform's tree speed search (typing to find a node); nothing to do on the console.
package com.intellij.ui

import javax.swing.JTree
import javax.swing.tree.TreePath

class TreeSpeedSearch private constructor() {
  companion object {
    /**
     * This installs nothing, unlike the platform, where typing selects a matching node.
     */
    @JvmStatic
    fun installOn(tree: JTree, canExpand: Boolean, converter: (TreePath) -> String?): TreeSpeedSearch = TreeSpeedSearch()
  }
}
