// Stand-in for the IDE platform's CheckboxTreeBase: a tree of CheckedTreeNodes drawn by a check box renderer;
// the policy says how checking a node spreads to its parent and children.
package com.intellij.ui;

import com.intellij.ui.treeStructure.Tree;
import javax.swing.tree.TreeCellRenderer;

public class CheckboxTreeBase extends Tree {
  private final CheckPolicy policy;

  public CheckboxTreeBase(TreeCellRenderer renderer, CheckedTreeNode root, CheckPolicy policy) {
    super(root);
    this.policy = policy;
    setCellRenderer(renderer);
  }

  public CheckPolicy getCheckPolicy() { return policy; }

  /** Checks or unchecks [node], spreading the change to its children and parents as the policy says. */
  public void setNodeState(CheckedTreeNode node, boolean checked) {
    node.setChecked(checked);
    if (checked ? policy.checkChildrenWithCheckedParent : policy.uncheckChildrenWithUncheckedParent) {
      java.util.Enumeration<javax.swing.tree.TreeNode> all = node.depthFirstEnumeration();
      while (all.hasMoreElements()) if (all.nextElement() instanceof CheckedTreeNode child) child.setChecked(checked);
    }
    if (checked ? policy.checkParentWithCheckedChild : policy.uncheckParentWithUncheckedChild) {
      for (javax.swing.tree.TreeNode p = node.getParent(); p instanceof CheckedTreeNode parent; p = p.getParent()) parent.setChecked(checked);
    }
    repaint();
  }

  public static class CheckPolicy {
    public final boolean checkChildrenWithCheckedParent;
    public final boolean uncheckChildrenWithUncheckedParent;
    public final boolean checkParentWithCheckedChild;
    public final boolean uncheckParentWithUncheckedChild;

    public CheckPolicy(boolean checkChildrenWithCheckedParent, boolean uncheckChildrenWithUncheckedParent,
                       boolean checkParentWithCheckedChild, boolean uncheckParentWithUncheckedChild) {
      this.checkChildrenWithCheckedParent = checkChildrenWithCheckedParent;
      this.uncheckChildrenWithUncheckedParent = uncheckChildrenWithUncheckedParent;
      this.checkParentWithCheckedChild = checkParentWithCheckedChild;
      this.uncheckParentWithUncheckedChild = uncheckParentWithUncheckedChild;
    }
  }
}
