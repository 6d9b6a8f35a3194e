// Stand-in for the IDE platform's AsyncTreeModel: here the wrapped model is asked directly.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import javax.swing.tree.TreeModel

class AsyncTreeModel(model: TreeModel, parent: Disposable) : TreeModel by model
