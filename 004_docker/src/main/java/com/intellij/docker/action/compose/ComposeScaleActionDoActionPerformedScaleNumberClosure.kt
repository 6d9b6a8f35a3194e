package com.intellij.docker.action.compose

import com.intellij.openapi.ui.InputValidator

/** Accepts the scale dialog's text only when it is a whole number of containers, zero or more, as typed. */
internal class ComposeScaleActionDoActionPerformedScaleNumberClosure : InputValidator {
  /**
   * Non-numbers become -1 and are rejected: "3" and "0" pass, "-1" and "3.5" fail.
   */
  override fun checkInput(inputString: String): Boolean = (inputString.toIntOrNull() ?: -1) >= 0
}
