// Stand-in for the IDE platform's input validator of an input dialog.
package com.intellij.openapi.ui;

public interface InputValidator {
  boolean checkInput(String inputString);
  default boolean canClose(String inputString) { return checkInput(inputString); }
}
