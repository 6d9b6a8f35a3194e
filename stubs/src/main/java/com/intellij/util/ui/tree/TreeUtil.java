// Stand-in for the IDE platform's TreeUtil: expanding and collapsing a Swing tree.
package com.intellij.util.ui.tree;

import javax.swing.JTree;

public final class TreeUtil {
  private TreeUtil() {}

  public static void expandAll(JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
  }

  /** Collapses every row deeper than [keepSelectionLevel]. */
  public static void collapseAll(JTree tree, int keepSelectionLevel) {
    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
      if (tree.getPathForRow(row).getPathCount() > keepSelectionLevel + 1) tree.collapseRow(row);
    }
  }

  /** Collapses every row deeper than [keepSelectionLevel]; strictness (whether selected rows stay shown) is not modelled. */
  public static void collapseAll(JTree tree, boolean strict, int keepSelectionLevel) {
    collapseAll(tree, Math.max(keepSelectionLevel, 0));
  }
}
