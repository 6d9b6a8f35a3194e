package com.intellij.docker.ui.deletePerformer

import com.intellij.ui.CheckedTreeNode

/** The test of findCheckedNodes: the node's box is checked. */
internal object DockerRuntimeAbstractDeletePerformerSmartDeleteDialogFindCheckedNodesClosure1x1 : (CheckedTreeNode) -> Boolean {
  /**
   * Only ticked nodes pass, so findCheckedNodes yields what the user kept for deletion.
   */
  override fun invoke(node: CheckedTreeNode): Boolean = node.isChecked
}
