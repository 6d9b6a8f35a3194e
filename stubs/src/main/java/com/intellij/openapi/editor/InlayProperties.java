// Stand-in for the IDE platform's InlayProperties.
package com.intellij.openapi.editor;

public final class InlayProperties {
  private boolean relatesToPrecedingText;
  private int priority;

  public InlayProperties relatesToPrecedingText(boolean value) { relatesToPrecedingText = value; return this; }
  public InlayProperties priority(int value) { priority = value; return this; }
  public boolean isRelatedToPrecedingText() { return relatesToPrecedingText; }
  public int getPriority() { return priority; }
}
