// Stand-in for the IDE platform's ComponentPanelBuilder: comment labels under fields.
package com.intellij.openapi.ui.panel;

import javax.swing.JComponent;
import javax.swing.JLabel;

public final class ComponentPanelBuilder {
  private ComponentPanelBuilder() {}

  /**
   * Gives a plain label; placement, line length and wrapping arguments are ignored.
   */
  public static JComponent createCommentComponent(String commentText, boolean isCommentBelow, int maxLineLength, boolean allowAutoWrapping) {
    return new JLabel(commentText);
  }
}
