// Stand-in for the IDE platform's JBDimension: a dimension (no scaling here).
package com.intellij.util.ui;

public class JBDimension extends java.awt.Dimension {
  public JBDimension(int width, int height) { super(width, height); }
}
