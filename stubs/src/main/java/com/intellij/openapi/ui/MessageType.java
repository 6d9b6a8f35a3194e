// Stand-in for the IDE platform's message kinds (info, warning, error).
package com.intellij.openapi.ui;

public final class MessageType {
  public static final MessageType INFO = new MessageType("info");
  public static final MessageType WARNING = new MessageType("warning");
  public static final MessageType ERROR = new MessageType("error");
  private final String name;

  private MessageType(String name) { this.name = name; }

  @Override public String toString() { return name; }
}
