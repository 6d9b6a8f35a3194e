// Stand-in for the IDE platform's CheckboxTree and its cell renderer (a text renderer beside the check box).
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class CheckboxTree extends CheckboxTreeBase {
  public CheckboxTree(CheckboxTreeCellRenderer renderer, CheckedTreeNode root, CheckPolicy policy) {
    super(renderer, root, policy);
  }

  public abstract static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
    private final JCheckBox checkBox = new JCheckBox();
    private final ColoredTreeCellRenderer textRenderer = new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {}
    };

    /**
     * Both flags are ignored here. In the platform, the second one lets a parent with only some
     * checked children show a partial check state.
     */
    public CheckboxTreeCellRenderer(boolean opaque, boolean usePartialStatusForParentNodes) {
      super(new BorderLayout());
      add(checkBox, BorderLayout.WEST);
      add(textRenderer, BorderLayout.CENTER);
    }

    public ColoredTreeCellRenderer getTextRenderer() { return textRenderer; }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      textRenderer.clear();
      checkBox.setSelected(value instanceof CheckedTreeNode node && node.isChecked());
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
      return this;
    }

    public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {}
  }
}
