// Stand-in for the IDE platform's HintManager: the console host shows no floating hints.
package com.intellij.codeInsight.hint;

public class HintManager {
  private static final HintManager INSTANCE = new HintManager();

  public static HintManager getInstance() { return INSTANCE; }

  /**
   * Does nothing; the platform closes every shown hint.
   */
  public void hideAllHints() {}
}
