// Stand-in for the IDE platform's ModalityState: the console host has no modal dialogs that block the UI thread.
package com.intellij.openapi.application;

public final class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();

  private ModalityState() {}

  public static ModalityState nonModal() { return NON_MODAL; }
  /**
   * Gives NON_MODAL here, unlike the platform's separate ANY state.
   */
  public static ModalityState any() { return NON_MODAL; }
  public static ModalityState current() { return NON_MODAL; }
  public static ModalityState defaultModalityState() { return NON_MODAL; }
  public static ModalityState stateForComponent(java.awt.Component component) { return NON_MODAL; }

  @Override public String toString() { return "NON_MODAL"; }
}
