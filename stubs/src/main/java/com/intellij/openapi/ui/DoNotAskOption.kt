// Stand-in for the IDE platform's "do not ask again" option of a message dialog.
package com.intellij.openapi.ui

interface DoNotAskOption {
  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  abstract class Adapter : DoNotAskOption
}
