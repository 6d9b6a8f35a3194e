// Stand-in for the IDE platform's editor settings: the flags the plug-in sets, kept as plain values.
package com.intellij.openapi.editor;

public class EditorSettings {
  /**
   * Every flag starts false here; the platform takes defaults from editor settings.
   */
  private boolean myLineNumbersShown;
  private boolean myFoldingOutlineShown;
  private boolean myUseSoftWraps;

  public boolean getLineNumbersShown() { return myLineNumbersShown; }
  public void setLineNumbersShown(boolean value) { myLineNumbersShown = value; }
  public boolean getFoldingOutlineShown() { return myFoldingOutlineShown; }
  public void setFoldingOutlineShown(boolean value) { myFoldingOutlineShown = value; }
  public boolean isUseSoftWraps() { return myUseSoftWraps; }
  public void setUseSoftWraps(boolean value) { myUseSoftWraps = value; }
}
