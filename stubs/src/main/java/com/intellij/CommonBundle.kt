// Stand-in for the IDE platform's common message texts.
package com.intellij

object CommonBundle {
  @JvmStatic
  fun getErrorTitle(): String = "Error"
}
