// Stand-in for the IDE platform's Tree: a Swing tree.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class Tree extends JTree {
  public Tree() { super(new DefaultTreeModel(new DefaultMutableTreeNode())); }
  public Tree(TreeModel model) { super(model); }
  public Tree(TreeNode root) { super(root); }
  private boolean dragEnabled;

  /** Kept here: Swing refuses drag support in a headless JVM, which the console host is. */
  @Override public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
  @Override public boolean getDragEnabled() { return dragEnabled; }
  public boolean isDragEnabled() { return dragEnabled; }
}
