// Stand-in for the IDE platform's HintHint: how a hint is shown (position, style); the console host ignores it.
package com.intellij.ui;

public class HintHint {
  public HintHint() {}
}
