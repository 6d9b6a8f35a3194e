// Stand-in for the IDE platform's common texts.
package com.intellij;

public final class CommonBundle {
  private CommonBundle() {}

  /**
   * Fixed English texts; the platform reads them from its localized bundle.
   */
  public static String getErrorTitle() { return "Error"; }
  public static String getOkButtonText() { return "OK"; }
  public static String getCancelButtonText() { return "Cancel"; }
}
