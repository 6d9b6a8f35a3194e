// Stand-in for the IDE platform's extended application manager.
package com.intellij.openapi.application.ex;


public final class ApplicationManagerEx {
  /**
   * Always false here; the platform reports an integration test run.
   */
  public static boolean isInIntegrationTest() { return false; }
}
