// Stand-in for the IDE platform's clipboard: kept in memory; the console host prints what is copied.
package com.intellij.openapi.ide;

import host.ConsoleIO;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
  private static final CopyPasteManager INSTANCE = new CopyPasteManager();
  private Transferable contents;

  public static CopyPasteManager getInstance() { return INSTANCE; }

  public void setContents(Transferable content) {
    contents = content;
    try {
      ConsoleIO.INSTANCE.getOut().println("[clipboard] " + content.getTransferData(DataFlavor.stringFlavor));
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Null until something is copied; the platform reads the system clipboard.
   */
  public Transferable getContents() { return contents; }

  public static void copyTextToClipboard(String text) { getInstance().setContents(new java.awt.datatransfer.StringSelection(text)); }
}
